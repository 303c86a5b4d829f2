/*
 * Receives external annotations one at a time; adding may throw.
 */
package ji.annotate.api;

public interface jiExternalAnnotations
{
	void addAnnotation(jiExternalAnnotation annotation) throws Exception;
}
