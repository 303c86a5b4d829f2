package ji.annotate;

/**
 * Where a worksheet page sits on its sheet: the page number, the page's offset on the sheet and
 * its size, and whether the annotations fall outside it.
 */
public class jiAnnotationLayout {

    /**
     * Plain holder with no checks: until set, every field is 0 or false, so an unset layout reads
     * as page 0 at the sheet origin with no size.
     */
    private int page;
    /**
     * The offset is long while the size is int.
     */
    private long x;
    private long y;
    private int width;
    private int height;
    private boolean annotationPageOutOfBounds;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public long getX() {
        return x;
    }

    public void setX(long x) {
        this.x = x;
    }

    public long getY() {
        return y;
    }

    public void setY(long y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isAnnotationPageOutOfBounds() {
        return annotationPageOutOfBounds;
    }

    public void setAnnotationPageOutOfBounds(boolean annotationPageOutOfBounds) {
        this.annotationPageOutOfBounds = annotationPageOutOfBounds;
    }
}
