/*
 * Empty base for jiContentHandler implementations; it adds no members of its own.
 */
package ji.net.multipart;

public abstract class jiAbstractContentHandler implements jiContentHandler {

}
