/*
 * Checked exception that carries only a message string, passed to Exception.
 */
package tv.tok.user;

public class InvalidJidException extends Exception {

    public InvalidJidException(final String message) {
        super(message);
    }
}
