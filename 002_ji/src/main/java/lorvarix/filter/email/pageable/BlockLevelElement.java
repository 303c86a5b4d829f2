package lorvarix.filter.email.pageable;

/**
 * A block of the paged layout that may ask for a page break before or after itself (CSS
 * page-break-before / page-break-after: always).
 */
public interface BlockLevelElement {

	/**
	 * The implementations shown answer true only for the value "always".
	 */
	boolean pageBreakBefore();

	boolean pageBreakAfter();
}
