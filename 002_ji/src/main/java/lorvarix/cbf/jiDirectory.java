package lorvarix.cbf;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

/**
 * One 128 byte directory entry of a compound binary file: a storage, a stream or the root. The
 * entries of a storage form a binary tree (leftNode, rightNode) under its childNode.
 */
public class jiDirectory {

	public static final int STORAGE = 1;
	public static final int STREAM = 2;
	public static final int ROOT = 5;
	public static final int NOSTREAM = -1;
	public static final int ENTRY_SIZE = 128;

	public final int id;
	public final String name;
	public final int type;
	public final int leftId;
	public final int rightId;
	public final int childId;
	public final String clsid;
	public final int startSector;
	public final long size;

	public jiDirectory leftNode;
	public jiDirectory rightNode;
	public jiDirectory childNode;

	public jiDirectory(byte[] data, int offset, int id) {
		this.id = id;
		// The stored length counts the two-byte terminator and is capped at 64 bytes: 12 gives 10
		// bytes, i.e. 5 UTF-16 chars. 0 or 1 gives an empty name.
		int nameLength = Math.max(0, Math.min(64, jiCBFHeader.readShort(data, offset + 64)) - 2);
		name = new String(data, offset, nameLength, StandardCharsets.UTF_16LE);
		// Signed byte. Free entries have type 0.
		type = data[offset + 66];
		leftId = jiCBFHeader.readInt(data, offset + 68);
		rightId = jiCBFHeader.readInt(data, offset + 72);
		childId = jiCBFHeader.readInt(data, offset + 76);
		clsid = jiCBFHeader.formatCLSID(data, offset + 80);
		startSector = jiCBFHeader.readInt(data, offset + 116);
		// Masked to read the four bytes as unsigned: 0xFFFFFFFF gives 4294967295.
		size = jiCBFHeader.readInt(data, offset + 120) & 0xFFFFFFFFL;
	}

	public boolean isStorage() {
		// The root counts as a storage.
		return type == STORAGE || type == ROOT;
	}

	public boolean isStream() {
		return type == STREAM;
	}

	/** The entries of this storage in name order. */
	@SuppressWarnings("unchecked")
	public List<jiDirectory> getChildren() {
		return (Vector<jiDirectory>) jiDirectoryOrderedListFactory.getInOrderList(childNode);
	}

	/** The entry of this storage with the given name, compared without case, or null. */
	public jiDirectory getChild(String childName) {
		for (jiDirectory child : getChildren()) {
			// Compared without case; the first match in getChildren order wins.
			if (child.name.equalsIgnoreCase(childName)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Links the entries into their trees; ids out of range (free entries) are left unlinked.
	 */
	public static void link(jiDirectory[] entries) {
		// Run only after all entries are read. Every slot must hold an entry, because get reads
		// the type of the one an id points to.
		for (jiDirectory entry : entries) {
			entry.leftNode = get(entries, entry.leftId);
			entry.rightNode = get(entries, entry.rightId);
			entry.childNode = get(entries, entry.childId);
		}
	}

	private static jiDirectory get(jiDirectory[] entries, int id) {
		// Negative ids such as NOSTREAM, ids past the end and free entries (type 0) all give null.
		return id >= 0 && id < entries.length && entries[id].type != 0 ? entries[id] : null;
	}

	@Override
	public String toString() {
		return name + " (" + type + ", " + size + " bytes)";
	}
}
