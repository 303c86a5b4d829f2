package ji.filter;

import ji.image.jiImageHeader;

/**
 * JGTwelveMonkeysDecoder's progress listener calls isAborted with a null header.
 */
public interface jiAbort {
    /**
     * Check if the file read is aborted.
     *
     * @param header jiImageHeader
     * @param id String
     * @return boolean
     */
    public boolean isAborted(final jiImageHeader header, final String id);
}
