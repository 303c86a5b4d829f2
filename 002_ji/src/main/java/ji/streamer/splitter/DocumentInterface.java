package ji.streamer.splitter;

import ji.document.HasPageCount;

/**
 * Common interface for both html & stream toolkits
 */
public interface DocumentInterface extends HasPageCount {
}
