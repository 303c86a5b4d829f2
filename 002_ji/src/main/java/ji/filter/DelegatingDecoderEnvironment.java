/*
 * Each method forwards its call unchanged to the wrapped environment and returns its result. A
 * subclass can therefore override only the calls it needs to change and inherit plain delegation
 * for the rest.
 */
package ji.filter;

import ji.annotate.api.jiExternalAnnotationFactory;
import ji.logging.jiLogger;

public class DelegatingDecoderEnvironment implements jiDecoderEnvironment {

	/**
	 * Set once in the constructor and never checked for null here; with a null delegate, every
	 * forwarded call would throw a NullPointerException.
	 */
	private final jiDecoderEnvironment delegate;

	public DelegatingDecoderEnvironment(jiDecoderEnvironment delegate) {
		this.delegate = delegate;
	}

	@Override
	public String tryToGetPassword(PasswordCallback passwordCallback) throws Exception {
		return delegate.tryToGetPassword(passwordCallback);
	}

	@Override
	public WritableDocumentSource getWritableLocalDocument() {
		return delegate.getWritableLocalDocument();
	}

	@Override
	public jiExternalAnnotationFactory getAnnotationFactory() {
		return delegate.getAnnotationFactory();
	}

	@Override
	public jiLogger getLogger() {
		return delegate.getLogger();
	}

	@Override
	public String getTempDir() {
		return delegate.getTempDir();
	}

	@Override
	public String getRootDir() {
		return delegate.getRootDir();
	}

	@Override
	public jiEmbeddedImageDecoder getEmbeddedImageDecoder() {
		return delegate.getEmbeddedImageDecoder();
	}

	@Override
	public ResourceResolver getResourceResolver(String parentId) {
		return delegate.getResourceResolver(parentId);
	}

	/**
	 * Releasing through the wrapper releases the wrapped environment's resources, so both must not
	 * be released separately if that matters to the delegate.
	 */
	@Override
	public void releaseResources() {
		delegate.releaseResources();
	}

	@Override
	public jiDecoder getDecoder(String id) {
		return delegate.getDecoder(id);
	}

}
