/*
 * Lets a raster or buffer report a checksum of its pixel data.
 */
package ji.render;

public interface ChecksumProvider {

	public abstract Long getChecksum();

}
