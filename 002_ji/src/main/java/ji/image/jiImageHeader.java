package ji.image;

public class jiImageHeader {
}
