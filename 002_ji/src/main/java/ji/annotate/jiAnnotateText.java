package ji.annotate;

public class jiAnnotateText {
}
