package ji.font;

public class jiJava2FontUtils {
}
