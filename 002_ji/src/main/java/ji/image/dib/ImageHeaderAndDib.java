/*
 * Holds an image header and a DIB writer together in final fields set once by the constructor, so
 * both travel as one value.
 */
package ji.image.dib;

import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;

public class ImageHeaderAndDib {

    private final jiImageHeader imageHeader;
    private final jiDIBWrite dib;

    public ImageHeaderAndDib(jiImageHeader imageHeader, jiDIBWrite dib) {
        this.imageHeader = imageHeader;
        this.dib = dib;
    }

    public jiImageHeader getImageHeader() {
        return imageHeader;
    }

    public jiDIBWrite getDib() {
        return dib;
    }
}
