/*
 * Checked exception type for annotation parsing that declares no members of its own.
 */
package ji.annotate;

public class jiAnnotationParseException extends Exception
{
	
}
