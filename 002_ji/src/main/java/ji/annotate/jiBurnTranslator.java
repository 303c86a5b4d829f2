package ji.annotate;

public class jiBurnTranslator {
}
