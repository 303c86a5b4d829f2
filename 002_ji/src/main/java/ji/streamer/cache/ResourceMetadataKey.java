/*
 * Names the stored metadata entries by fixed file names and provides DOC_INFO, the key for
 * document info stored under META-DATA.
 */
package ji.streamer.cache;

import com.ibm.dv.server.cache.SafeStringKey;

import ji.streamer.servlet.jiDocInfo;

public interface ResourceMetadataKey<T extends ResourceMetadata> extends SafeStringKey {
	
	public final static String META_FILENAME = "META-DATA";
	public final static String UPLOAD_META_FILENAME = "UPLOAD-META-DATA";
	public final static String UPLOAD_AUTHORIZATION = "UPLOAD-AUTHORIZATION";
	public final static String ANNOTATIONS_FILENAME = "ANNOTATIONS-DATA";

	public static final ResourceMetadataKey<jiDocInfo> DOC_INFO = new ResourceMetadataKey<jiDocInfo>() {

		private static final long serialVersionUID = 1L;

		@Override
		public String getSafeStringKey() {
			return META_FILENAME;
		}

		@Override
		public ResourceMetadataKey<jiDocInfo> createChild(ResourceHandlerHash hash) {
			// DOC_INFO cannot be placed under a child handler; this always throws.
			throw new UnsupportedOperationException("Don't get data directly from child objects");
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Yields 31 plus the string hash of META-DATA, which is a constant for this key.
			result = prime * result + META_FILENAME.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality is by identity: any other object, even another key with the same name,
			// compares unequal.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			return false;
		}

	};

	ResourceMetadataKey<T> createChild(ResourceHandlerHash hash);

	@Override
	String getSafeStringKey();

}
