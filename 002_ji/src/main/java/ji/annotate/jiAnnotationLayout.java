package ji.annotate;

public class jiAnnotationLayout {
}
