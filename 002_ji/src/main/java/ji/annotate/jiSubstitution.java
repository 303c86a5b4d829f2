package ji.annotate;

public class jiSubstitution {
}
