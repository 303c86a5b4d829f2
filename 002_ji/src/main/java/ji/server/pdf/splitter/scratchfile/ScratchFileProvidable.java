/*
 * Supplies a new RandomAccess scratch file on each request; creation may throw IOException.
 */
package ji.server.pdf.splitter.scratchfile;

import java.io.IOException;

import pdf.io.RandomAccess;

public interface ScratchFileProvidable {
    public RandomAccess createScratchFile()
            throws IOException;
}
