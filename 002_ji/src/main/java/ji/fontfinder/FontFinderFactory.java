/*
 * Returns a new jiFontFinder on each call, but all finders share one FontFinderFontsInfo, so font
 * directories are scanned at most once. The first caller builds the shared table while concurrent
 * callers wait for it. Each finder gets a logger that prefixes text with "[fontfinder]" and
 * reports exceptions under the caller's id.
 */
package ji.fontfinder;

import java.util.concurrent.atomic.AtomicBoolean;

import ji.document.jiDocumentConfig;
import ji.filter.jiFontUsageRecorder;
import ji.logging.jiLogger;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * Singleton to create Java implementation of FontFinder
 */
public class FontFinderFactory {
	/**
	 * Only the one thread that wins compareAndSet builds the table; LOADED also serves as the
	 * monitor that waiting threads block on.
	 */
	private final static AtomicBoolean FIRST_LOAD = new AtomicBoolean(true);
	private final static AtomicBoolean LOADED = new AtomicBoolean(false);

	private static FontFinderFontsInfo fontsInfos = null;

	public final static jiFontFinder get(final String parentId, jiFontUsageRecorder fontRecorder, jiStatusListener listener) {

		
		jiLogger fontLogger = new jiLogger() {
			
			public void log(String msg, Throwable e) {
				log(msg);
				jiLogManager.handleException(parentId, e);
			}

			public void log(String msg) {
				jiLogManager.logText(parentId, "[fontfinder] " + msg);
			}
		};
		
		// The verbose logger is passed only when filter tracing is on; errors always go to
		// fontLogger.
		FontFinderFontsInfo fontsInfos = getFontFinderFontsInfo(parentId, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER) ? fontLogger : null, fontLogger, listener);
		return new jiFontFinder(parentId, fontRecorder, fontsInfos, listener, fontLogger);
	}
	
	private static FontFinderFontsInfo getFontFinderFontsInfo(String parentId, jiLogger logger, jiLogger errorLogger, jiStatusListener listener) {
		if (fontsInfos != null) {
			return fontsInfos;
		}
		if (FIRST_LOAD.compareAndSet(true, false)) {
			try {
				String exclusiveFontDirectory = jiDocumentConfig.getStr(parentId, jiDocumentConfig.EXCLUSIVE_FONT_DIRECTORY);
				fontsInfos = new FontFinderFontsInfo(parentId, logger, errorLogger, listener, exclusiveFontDirectory);
			} finally {
				synchronized(LOADED) {
					LOADED.set(true);
					LOADED.notifyAll();
				}
			}
		} else {
			synchronized(LOADED) {
				// The loop re-checks after each wakeup, and an interrupt simply resumes waiting.
				while (!LOADED.get()) {
					try {
						LOADED.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (logger != null) {	// Already initialised, log message
				logger.log("Fonts already initialised");
			}
		}
		return fontsInfos;
	}
}
