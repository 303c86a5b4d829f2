package ji.io;

/**
 * Combined read, write and random-access file handle.
 */
public interface jiFile extends jiFileRead, jiFileWrite, jiRandomAccessExtended {
}
