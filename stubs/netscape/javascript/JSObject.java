/*
 * Stand-in for the browser's Java Plug-In API, which no registry serves: only the members that
 * StoreUSBCertApplet calls. The window of the page is the applet's AppletContext, as the
 * stand-in page (stubs/AppletPage.java) hands it out.
 */
package netscape.javascript;

import java.applet.Applet;

/**
 * An object of the page that hosts an applet: its window, a form, or a form's field.
 */
public abstract class JSObject {

    /**
     * Returns the window of the page that hosts the given applet.
     */
    public static JSObject getWindow(Applet aApplet) {
        return (JSObject) aApplet.getAppletContext();
    }

    /**
     * Evaluates a script in the context of this object.
     */
    public abstract Object eval(String aScript);

    /**
     * Returns the named member, and throws JSException when there is none.
     */
    public abstract Object getMember(String aName);

    /**
     * Sets the named member to the given value.
     */
    public abstract void setMember(String aName, Object aValue);
}
