package ji.document;

public class jiConfigWriter {
}
