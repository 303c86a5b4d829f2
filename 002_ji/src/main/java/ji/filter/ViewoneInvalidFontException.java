package ji.filter;

/**
 * Thrown from ViewoneFontFinder methods when fonts are not available during decoding.
 *
 */
public class ViewoneInvalidFontException extends Exception {

}
