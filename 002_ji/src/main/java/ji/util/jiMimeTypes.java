/*
 * Builds cache file names for file-type icons and tells which filters can render a document for
 * transformation. Icon names come from the icon table, keyed by lower-cased MIME type plus
 * extension, by extension, or by MIME type, and fall back to "binary". Each name then gets the
 * jiCacheFile encryption prefix, an "s" for the 16x16 size, and ".v1".
 */
package ji.util;

import java.util.Hashtable;

import ji.filter.jiFilter;
import ji.filter.jiFilterTIFF;
import ji.filter.output.DirectRenderFilter;

import valritor.io.jiCacheFile;

public class jiMimeTypes extends ji.net.multipart.jiMimeTypes {

	public static final int ICON_SIZE_32X32 = 0;
	public static final int ICON_SIZE_16X16 = 1;

	public static final String getSpecialIconName(String name,int size) {
		name=jiCacheFile.getEncryptPrefix()+name;
		// E.g. name "pdf" at ICON_SIZE_16X16 gives prefix+"pdfs.v1"; any other size value gives
		// prefix+"pdf.v1".
		if (size==ICON_SIZE_16X16) return name+"s."+"v1"; //Note: "s" = small
		else return name+"."+"v1";
	}
	public static final String getIconName(String mimetype, String extension,int size) {
		String filename=getIconRef(iconTable,mimetype,extension);
		filename=jiCacheFile.getEncryptPrefix()+filename;
		if (size==ICON_SIZE_16X16) return filename+"s."+"v1"; //Note: "s" = small
		else return filename+"."+"v1";
	}

	private static final String getIconRef(Hashtable iconTable, String extension) {
		extension=extension.toLowerCase();
		String iconRef= (String)iconTable.get(extension);
		return (iconRef==null)?"binary":iconRef;
	}

	private static final String getIconRef(Hashtable iconTable, String mimetype, String extension) {
		// The first key joins both without a separator, e.g. "image/tiff" and "tif" give
		// "image/tifftif".
		String iconRef=(String)iconTable.get((mimetype+extension).toLowerCase());
		if (iconRef==null && extension!=null) iconRef= (String)iconTable.get(extension.toLowerCase());
		if ("application/octet-stream".equals(mimetype)) {
			if (iconRef==null && extension!=null) iconRef= (String)iconTable.get(extension.toLowerCase());
			// Only for application/octet-stream is the MIME type alone tried as a key.
			if (iconRef==null && mimetype!=null) iconRef= (String)iconTable.get(mimetype.toLowerCase());
		}
		if (iconRef==null) iconRef="binary";
		return iconRef;
	}

	public static boolean isTransformable(jiFilter filter) {
		// Any jiFilterTIFF qualifies; other filters only if they render directly and report
		// support for it.
		return (filter instanceof DirectRenderFilter && ((DirectRenderFilter)filter).isDirectRenderSupported())
		|| filter instanceof jiFilterTIFF;
	}
}
