package ji.image;

public class jiDIB {
}
