package ji.font;

public class FontNameMatcher {
}
