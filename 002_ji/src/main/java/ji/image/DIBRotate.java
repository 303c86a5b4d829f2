package ji.image;

import java.awt.Component;

import ji.util.Rotation;
import ji.v1event.jiStatusListener;

/** This interface allows an image handler window to allow its image to be rotated. */
public interface DIBRotate {
   /** Returns a rotated DIB of this DIB */
   jiDIB rotateDIB(Rotation newRotation, Component makeFullyVisibleComponent, jiStatusListener listener, String desc) throws Exception;
   /** True if close() method has not been called */
   boolean isOpen();
   /** Should delete all resources */
   void close();
   /** Return true if the persistent cache has been used to store the bytes of the image */
   boolean isCached();
   /** Tell the DIB to store its pixel data to separate temporary files.
     * @param cached If true and no caching of bytes has yet been done, this call is ignored. If false then caching is immediately turned off and
     *               the persistent cache is used for no DIBs. */
   void setCached(boolean cached);
   /** Returns a String which uniquely identifies this DIBRotate object. If close has been called then the key is irretrievable and
     * null should be returned. It is up to the inheritor whether they want to treat two DIBRotate objects with the same key but are not == equal to be the same entity.
     */
   String getKey();
}
