package ji.annotate;

public class jiHyperlink {
}
