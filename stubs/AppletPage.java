/*
 * Stand-in for the browser page that hosts the applet, as a browser with the Java Plug-In does:
 * no registry serves such a browser. It opens an HTML page file, reads its first applet (code,
 * width, height and params) and the input fields of its first form, runs the applet in a window,
 * and answers JSObject.getWindow(applet) as that page's window.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * An HTML page holding an applet: the applet's stub and context, and the page's window.
 */
public class AppletPage extends JSObject implements AppletStub, AppletContext {

    private final File mFile;
    private final Map<String, String> mParams = new HashMap<String, String>();
    private AttributeSet mAppletAttributes;
    private PageObject mForm;
    private final Applet mApplet;

    /**
     * Opens the page file named by the first argument and runs its applet.
     */
    public static void main(String[] aArgs) throws Exception {
        open(new File(aArgs[0]));
    }

    /**
     * Reads the page, then creates, sizes, shows and starts its first applet on the event thread.
     */
    public static AppletPage open(File aFile) throws Exception {
        AppletPage page = new AppletPage(aFile);
        SwingUtilities.invokeAndWait(() -> page.runApplet());
        return page;
    }

    private AppletPage(File aFile) throws Exception {
        mFile = aFile;
        try (Reader reader = new FileReader(aFile)) {
            new ParserDelegator().parse(reader, new PageReader(), true);
        }
        String code = attribute(mAppletAttributes, HTML.Attribute.CODE);
        code = code.replaceFirst("\\.class$", "");
        mApplet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    }

    private void runApplet() {
        Dimension size = new Dimension(
            Integer.parseInt(attribute(mAppletAttributes, HTML.Attribute.WIDTH)),
            Integer.parseInt(attribute(mAppletAttributes, HTML.Attribute.HEIGHT)));
        mApplet.setStub(this);
        mApplet.setSize(size);
        mApplet.setPreferredSize(size);
        mApplet.init();
        JFrame frame = new JFrame(mFile.getName());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(mApplet);
        frame.pack();
        frame.setVisible(true);
        mApplet.start();
    }

    private static String attribute(AttributeSet aAttributes, HTML.Attribute aName) {
        return (String) aAttributes.getAttribute(aName);
    }

    /**
     * Keeps the first applet with its params, and the input fields of the first form.
     */
    private class PageReader extends HTMLEditorKit.ParserCallback {
        private boolean mInFirstApplet;
        private boolean mInFirstForm;

        public void handleStartTag(HTML.Tag aTag, MutableAttributeSet aAttributes, int aPos) {
            if (aTag == HTML.Tag.APPLET && mAppletAttributes == null) {
                mAppletAttributes = aAttributes.copyAttributes();
                mInFirstApplet = true;
            } else if (aTag == HTML.Tag.FORM && mForm == null) {
                mForm = new PageObject(attribute(aAttributes, HTML.Attribute.NAME));
                mInFirstForm = true;
            }
        }

        public void handleEndTag(HTML.Tag aTag, int aPos) {
            if (aTag == HTML.Tag.APPLET) {
                mInFirstApplet = false;
            } else if (aTag == HTML.Tag.FORM) {
                mInFirstForm = false;
            }
        }

        public void handleSimpleTag(HTML.Tag aTag, MutableAttributeSet aAttributes, int aPos) {
            String name = attribute(aAttributes, HTML.Attribute.NAME);
            if (aTag == HTML.Tag.PARAM && mInFirstApplet) {
                mParams.put(name, attribute(aAttributes, HTML.Attribute.VALUE));
            } else if (aTag == HTML.Tag.INPUT && mInFirstForm && name != null) {
                PageObject field = new PageObject(name);
                field.mMembers.put("value", attribute(aAttributes, HTML.Attribute.VALUE));
                mForm.mMembers.put(name, field);
            }
        }
    }

    /**
     * A form, whose members are its named input fields, or an input field, whose value is printed
     * as name=value when it is set.
     */
    static class PageObject extends JSObject {
        private final String mName;
        private final Map<String, Object> mMembers = new HashMap<String, Object>();

        PageObject(String aName) {
            mName = aName;
        }

        public Object eval(String aScript) {
            throw new JSException();
        }

        public Object getMember(String aName) {
            if (!mMembers.containsKey(aName)) {
                throw new JSException();
            }
            return mMembers.get(aName);
        }

        public void setMember(String aName, Object aValue) {
            mMembers.put(aName, aValue);
            System.out.println(mName + "=" + aValue);
        }
    }

    // The page's window: the first form is all that the applet asks of it.

    public Object eval(String aScript) {
        if (!"document.forms[0]".equals(aScript) || mForm == null) {
            throw new JSException();
        }
        return mForm;
    }

    public Object getMember(String aName) {
        throw new JSException();
    }

    public void setMember(String aName, Object aValue) {
        throw new JSException();
    }

    // AppletStub and AppletContext: the applet asks only for its parameters and its context.

    public String getParameter(String aName) {
        return mParams.get(aName);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return null; }
    public URL getCodeBase() { return null; }
    public void appletResize(int aWidth, int aHeight) { }
    public Applet getApplet(String aName) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public AudioClip getAudioClip(URL aUrl) { return null; }
    public Image getImage(URL aUrl) { return null; }
    public void showDocument(URL aUrl) { }
    public void showDocument(URL aUrl, String aTarget) { }
    public void showStatus(String aStatus) { }
    public void setStream(String aKey, InputStream aStream) { }
    public InputStream getStream(String aKey) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
