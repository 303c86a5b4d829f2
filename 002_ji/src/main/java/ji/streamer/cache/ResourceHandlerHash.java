package ji.streamer.cache;

import java.io.Serializable;

/**
 * This interface is essentially a holder of a resource hash. However, it stores
 * enough information to generate it's own key string. Objects implementing this
 * should include enough information so that, if either the parent document
 * changes, or the child document, that this holder object will generate another
 * hash. If however, the parent document changes but the child document remains
 * identical, there is no need to change the holder object, as all parent
 * metadata should be accessed through the parent instance instead of via
 * resources stored by the child instance.
 * 
 * ResourceHandlerHash instances are used to create a child ResourceHandler
 * reference via the ResourceHandler.createChild or 
 * ResourceMetadataKey.createChild methods.
 */
public interface ResourceHandlerHash extends Serializable {
	/**
	 * An enum like type used to identify types of keys. This value MUST BE a
	 * valid directory name, as it is used to create the directory to hold the
	 * data.
	 */
	String getHashType();

	/**
	 * A String hash value of the raw data. This value MUST BE a valid directory
	 * name
	 */
	String getHashString();

	/**
	 * Returns a duplicate of this instance except with the given base
	 * directory.
	 */
	ResourceHandlerHash withDirectory(String directory);

	/** Returns the base directory */
	String getDirectory();
	
	/**
	 * Tells whether the child holds data different from the parent document; RenderHash always
	 * returns false.
	 */
	boolean isDifferentDocumentData();
}
