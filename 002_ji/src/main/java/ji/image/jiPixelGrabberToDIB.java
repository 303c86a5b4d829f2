package ji.image;

public class jiPixelGrabberToDIB {
}
