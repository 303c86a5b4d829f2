/*
 * Declares one check that accepts or rejects a set of multipart headers.
 */
package ji.net.multipart;

public interface HeaderValidator {

	public boolean validate(MultipartHeaders headers);

}
