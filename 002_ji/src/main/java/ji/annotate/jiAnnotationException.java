package ji.annotate;

public class jiAnnotationException {
}
