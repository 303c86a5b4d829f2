package ji.annotate;

/**
 * Components that want to use their own javascript methods to set/get annotation properties
 * must implement this interface.
 * Class {@link AnnotateTranslator} uses this interface to determine which javascript
 * prototype function to use. Please note that the custom save proto must match the name
 * in the javascript's text properties.
 *
 */
public interface CustomPrototypeHandler
{
	/**
	 * This must match the save function name used in the javascript text properties.
	 */
	public static final String CUSTOM_ANNOT_SAVE_PROTO = "customjsfunction";
}
