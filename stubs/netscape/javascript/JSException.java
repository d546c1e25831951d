/*
 * Stand-in for the browser's Java Plug-In API, which no registry serves: only the members that
 * StoreUSBCertApplet calls.
 */
package netscape.javascript;

/**
 * Thrown when the page has no such object or member.
 */
public class JSException extends RuntimeException {

    public JSException() {
        super();
    }
}
