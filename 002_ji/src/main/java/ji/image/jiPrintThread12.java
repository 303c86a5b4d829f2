package ji.image;

public class jiPrintThread12 {
}
