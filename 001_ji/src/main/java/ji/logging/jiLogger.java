/*
 * Minimal logging contract: plain text, or text with a throwable.
 */
package ji.logging;

public interface jiLogger
{
    void log(String s);

    void log(String s, Throwable throwable);
}
