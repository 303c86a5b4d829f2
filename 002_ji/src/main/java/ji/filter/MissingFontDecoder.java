package ji.filter;

/**
 * Marker interface for filters that can handle missing fonts.
 */
public interface MissingFontDecoder
{
}
