package ji.annotate;

public class jiAnnotationsListener {
}
