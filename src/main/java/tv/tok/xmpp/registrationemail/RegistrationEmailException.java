/*
 * Reports a failed email registration and records whether the cause was an XMPP error whose
 * condition is conflict, which isConflict then reports.
 */
package tv.tok.xmpp.registrationemail;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public class RegistrationEmailException extends Exception {

    private boolean conflict = false;

    public RegistrationEmailException(String message, Exception e) {
        super(message, e);

        // If the exception is an XMPP error, check whether the server
        // reported a conflict.
        if (e != null && e instanceof XMPPException.XMPPErrorException) {
            XMPPError xmppError = ((XMPPException.XMPPErrorException) e).getXMPPError();
            // Any other cause, a null cause or a null error leaves conflict false.
            if (xmppError != null && XMPPError.Condition.conflict.equals(xmppError.getCondition()))
                conflict = true;
        }
    }

    /**
     * Uses a fixed default message for the wrapped cause.
     */
    public RegistrationEmailException(Exception e) {
        this("unable to complete email registration", e);
    }

    public RegistrationEmailException(String message) {
        this(message, null);
    }

    public boolean isConflict() {
        return conflict;
    }

}
