/*
 * Wraps a parser failure in a checked exception whose message joins the given text, the parser
 * position and the cause, each part added only when non-null.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

public final class XmlException extends Exception {
    private Throwable cause;

    public XmlException(String message, XmlPullParser positon, Throwable cause) {
        super((message == null ? "" : message + " ")
                + (positon == null ? "" : "(position:" + positon.getPositionDescription() + ") ")
                + (cause == null ? "" : "caused by: " + cause));
        this.cause = cause;
    }

    /**
     * Locks System.err so this message and the nested trace print together.
     */
    public final void printStackTrace() {
        if (cause == null) {
            super.printStackTrace();
            return;
        }
        synchronized (System.err) {
            System.err.println(super.getMessage() + "; nested exception is:");
            cause.printStackTrace();
        }
    }
}
