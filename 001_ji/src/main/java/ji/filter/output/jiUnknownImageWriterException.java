package ji.filter.output;

/**
 * Checked exception that carries only a message text.
 */
public class jiUnknownImageWriterException extends Exception {
    public jiUnknownImageWriterException(String string) {
        super(string);
    }

    @Override public String getMessage() {
        return super.getMessage();
    }
    
}
