/*
 * Cache key for one page thumbnail, identified by page number and thumbnail width. Both fields
 * take part in equals and hashCode, and the string key built from them names the cached entry. A
 * child key wraps this key together with a handler hash in a ChildResourceKey.
 */
package ji.streamer.cache;

import com.ibm.dv.server.cache.ChildResourceKey;

import java.util.Collections;
import java.util.List;

public class ThumbnailResourceKey implements ResourceKey {

    private static final long serialVersionUID = 1L;

    private final int pageNumber;
    private final int thumbWidth;

    public ThumbnailResourceKey(int pageNumber, int thumbWidth) {
        this.pageNumber = pageNumber;
        this.thumbWidth = thumbWidth;
    }

    @Override
    public String getSafeStringKey() {
        String thumbfile = "pageThumb"; //$NON-NLS-1$
        // Widths above 20 put the width into the name: width 100 on page 3 gives
        // pageThumb_100_3.raw. Widths of 20 or less leave it out, giving pageThumb3.raw, so every
        // such width on one page maps to the same string even though equals tells the keys apart.
        if (thumbWidth > 20) {
            thumbfile = thumbfile + "_" + thumbWidth + "_" + Integer.toString(this.pageNumber) + ".raw"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else {
            thumbfile = thumbfile + this.pageNumber + ".raw"; //$NON-NLS-1$
        }
        return thumbfile;
    }

    @Override
    public List<Encoding> getEncodings() {
        // Offers one fixed encoding.
        return Collections.singletonList(Encoding.V1ENC);
    }

    @Override
    public ResourceKey createChild(ResourceHandlerHash id) {
        return new ChildResourceKey(id, this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + pageNumber;
        result = prime * result + thumbWidth;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ThumbnailResourceKey)) {
            return false;
        }
        ThumbnailResourceKey other = (ThumbnailResourceKey) obj;
        if (pageNumber != other.pageNumber) {
            return false;
        }
        if (thumbWidth != other.thumbWidth) {
            return false;
        }
        return true;
    }
}
