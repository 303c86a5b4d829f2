package ji.filter;

/**
 * @exclude
 * 
 * <p>
 * <b>BETA</b> document can be streamed.</br>
 * StreamedPages specify:</br>
 * <code>{<estimatedSize>,<offset>,<length></code> tuples</br>
 * not yet implemented.
 */
public interface jiStreamedDocument{
}
