/*
 * Cache key for one rendered tile, combining a tile description with a file extension. The string
 * key is built from the tile's filename under a resource/ prefix. Equality and hashing use the
 * tile object and the extension, and either may be null.
 */
package ji.streamer.cache;

import com.ibm.dv.server.cache.ChildResourceKey;

import java.util.Arrays;
import java.util.List;

import ji.streamer.servlet.jiTileInfo;

public class TileKey implements ResourceKey {

    private static final long serialVersionUID = 1L;

    private final jiTileInfo tile;
    private final String extension;

    public TileKey(jiTileInfo tile, String extension) {
        this.tile = tile;
        this.extension = extension;
    }

    @Override
    public String getSafeStringKey() {
        // For example, a tile whose filename is t_0_0, with extension png, yields
        // resource/t_0_0.png.
        return "resource/" + this.tile.getFilename() + "." + this.extension; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public List<Encoding> getEncodings() {
        // Returns a fixed-size list holding one encoding.
        return Arrays.asList(Encoding.V1ENC);
    }

    @Override
    public ResourceKey createChild(ResourceHandlerHash id) {
        return new ChildResourceKey(id, this);
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Hashes the extension and then the tile with multiplier 31, the same two fields equals
        // compares. Key equality therefore relies on jiTileInfo's own equals and hashCode.
        result = PRIME * result + ((this.extension == null) ? 0 : this.extension.hashCode());
        result = PRIME * result + ((this.tile == null) ? 0 : this.tile.hashCode());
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
        if (!(obj instanceof TileKey)) {
            return false;
        }
        TileKey other2 = (TileKey) obj;
        if (this.extension == null) {
            if (other2.extension != null) {
                return false;
            }
        } else if (!this.extension.equals(other2.extension)) {
            return false;
        }
        if (this.tile == null) {
            if (other2.tile != null) {
                return false;
            }
        } else if (!this.tile.equals(other2.tile)) {
            return false;
        }
        return true;
    }
}
