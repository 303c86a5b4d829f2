package ji.annotate;

public class jiAbstractAnnotationItem {
}
