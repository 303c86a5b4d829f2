package ji.image;

public class jiPrintHandler {
}
