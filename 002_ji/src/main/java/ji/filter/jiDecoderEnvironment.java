package ji.filter;

import ji.annotate.api.jiExternalAnnotationFactory;
import ji.logging.jiLogger;

/**
 * This object gives implementations of <code>jiDecoder</code> a set of generic
 * services or methods to interact with the system environment in which the
 * Decoder has been installed. This is an interface for a factory object to
 * produce other objects that are used by <code>jiDecoder</code> instances.
 */
public interface jiDecoderEnvironment extends WritableLocalDocumentSourceFactory {
  /**
   * Gets the <code>jiExternalAnnotationFactory</code> object for creating
   * <code>jiExternalAnnotations</code>.
   *
   * @return jiExternalAnnotationFactory Reference to a
   * jiExternalAnnotationFactory object.
   */
  jiExternalAnnotationFactory getAnnotationFactory();

  /**
   * Gets the <code>jiLogger</code> object for logging <code>jiDecoder</code>
   * messages.
   *
   * @return jiLogger object to use in logging messages for jiDecoder instances
   */
  jiLogger getLogger();

  /**
   * Return the temp directory that can be used to place temporary files
   * created by decoder.
   *
   * @return String temp dir location.
   */
  String getTempDir();

  /**
   * Return the root directory to which decoders can refer to, to find
   * data files to used.
   *
   * @return String root directory location.
   */
  String getRootDir();

  /**
   * Get the instance of an <code>jiEmbeddedImageDecoder</code> object
   * associated with the Environment.
   *
   * @return The current <code>EmbeddedImageDecoder</code>
   */
  jiEmbeddedImageDecoder getEmbeddedImageDecoder();

  /**
   * Get an appropriate (configured) instance of <code>ResourceResolver</code>.
   *
   * @return ResourceResolver
   */
  ResourceResolver getResourceResolver(String baseRef);

  /**
   * Releases resources associated with the current instance of jiDecoderEnvironment.
   */
  void releaseResources();

  /**
   * Method that can be used when a jiDecoder instance is needed.
   *
   * @param sRequestedDecoder The name of the decoder that should be returned.
   *                          For the list of viable names callers should refer to
   *                          jiDecoder.DECODER_NAME_* properties.
   *
   * @return jiDecoder reference to a jiDecoder instance or <code>Null</code> if the requested
   *         decoder was not available.
   */
  jiDecoder getDecoder(String sRequestedDecoder);

  /**
   * Declares Exception, as PasswordCallback.isValid does, so a failure inside the callback need
   * not be caught on the way back to the caller.
   */
  String tryToGetPassword(PasswordCallback callback) throws Exception;

  /**
   * A member interface of an interface is implicitly public and static, so callers implement it as
   * jiDecoderEnvironment.PasswordCallback without an environment instance.
   */
  interface PasswordCallback {
    /**
     * Takes one candidate password and answers whether it is accepted. It may throw instead of
     * returning false.
     */
    boolean isValid(String password) throws Exception;
    /**
     * Takes no arguments and returns nothing, so it can only signal that password entry was
     * abandoned.
     */
    void cancelled();

  }
}
