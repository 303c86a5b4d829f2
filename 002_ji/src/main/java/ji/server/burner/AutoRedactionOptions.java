/*
 * Declares setters for the auto-redaction annotation filter name and type limiting.
 */
package ji.server.burner;

public interface AutoRedactionOptions {

		public abstract void setAutoRedactAnnotFilter(String fn);
		public abstract void limitAutoRedactFilterTypes(boolean b);
}
