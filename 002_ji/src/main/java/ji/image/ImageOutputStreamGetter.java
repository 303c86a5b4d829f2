package ji.image;

public class ImageOutputStreamGetter {
}
