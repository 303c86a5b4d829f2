package ji.annotate;

public class AnnotateTranslatorFileNet {
}
