/*
 * Decides whether a rendered image is held in memory or in a file. Supplied int or byte data
 * always means memory. Otherwise forceFile wins, then the RAM-rendering setting, and failing both,
 * the estimated size is compared with a configured byte trigger.
 */
package ji.render;

import ji.document.jiDocumentConfig;
import ji.image.jiRamLineInts;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

public class ImageRenderMemoryAllocator {

	public static boolean useMemoryCache(
			final String parentId,
			final int[] intData, final byte[] byteData, final jiRamLineInts ramLineInts,
			final boolean forceFile, final boolean ramRendering, final boolean bandsAllowed, final boolean compressedImage,
			final boolean embeddedImage,
			final int width, final int height) {
		final boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER);
		if ((intData == null) && (byteData == null)) {
			if (forceFile) {
				if (trace) {
					jiLogManager.logText(parentId,
							"createImage force file");
				}
				return false;
			} else if (jiUtil.getRamRendering(ramRendering, parentId)) {
				if (trace) {
					jiLogManager.logText(parentId,
							"createImage ramrendering - so in memory");
				}
				return true;
			}
			// Size is estimated at 4 bytes per pixel when ramLineInts is given, else 1. E.g. a
			// 2000 by 1000 image with ramLineInts is 8,000,000 bytes, so a trigger of 4,000,000
			// sends it to a file.
			int bytesPerSample = 1;
			if (ramLineInts != null) {
				bytesPerSample = 4;
			}
			final long bytesWarning = getBandBytesTrigger(ramRendering, bandsAllowed, compressedImage, embeddedImage, parentId);
			// The product is long arithmetic so very large images do not overflow before the
			// comparison, e.g. 50000*50000*4.
			final boolean useMemory = ((long) width * height * bytesPerSample) < bytesWarning;
			if (trace) {
				jiLogManager.logText(parentId,
						"createImage banded bytes: " + bytesWarning + ", use memory:" + useMemory);
			}
			return useMemory;
		}
		if (trace) {
			jiLogManager.logText(parentId,
					"createImage memdata");
		}
		return true;
	}

	public static long getBandBytesTrigger(
			final boolean ramRendering, final boolean bandsAllowed, final boolean compressedImage,
			final boolean embeddedImage,
			final String parentId) {
		// Embedded images take their limit from document config; all others delegate to jiUtil's
		// band trigger.
		if (embeddedImage) {
			return jiDocumentConfig.getLong(parentId,
					jiDocumentConfig.EMBEDDEDIMAGE_MAXBUFFERSIZE);
		} else {

			return jiUtil.getBandBytesTrigger(ramRendering, bandsAllowed, compressedImage, parentId);
		}
	}
}
