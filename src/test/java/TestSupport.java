/*
 * Builds three PKCS12 stores under target/test-stores once per class load, making the key pairs
 * with the JDK's keytool. The use method points the Windows-MY keystore at one of these stores
 * through system properties. The await methods poll the open windows until one matches, and pick
 * and awaitMessage do their Swing work on the event thread, so tests drive the dialogs from their
 * own thread.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Stores for the Windows-MY stand-in, made with keytool once a run, and the driving of the
 * windows that the tests open.
 */
class TestSupport {

    static final String PASSWORD = "changeit";
    private static final Path DIR = Path.of("target", "test-stores");
    /** Key entries "signer" (RSA), "dsa" (DSA) and "expired" (RSA), and a trusted certificate. */
    static final Path FULL = DIR.resolve("full.p12");
    static final Path EMPTY = DIR.resolve("empty.p12");
    static final Path CERTIFICATE_ONLY = DIR.resolve("certificate-only.p12");

    static {
        try {
            Files.createDirectories(DIR);
            // keytool adds to an existing file, so a store left by an earlier run is removed
            // first; its aliases would already exist.
            Files.deleteIfExists(FULL);
            keytool("signer", "RSA");
            keytool("dsa", "DSA");
            // Starting two years back with a 30-day validity, this certificate ended about 23
            // months ago.
            keytool("expired", "RSA", "-startdate", "-2y", "-validity", "30");
            KeyStore full = load(FULL);
            // The trusted entry gives the full store an alias that is not a key entry.
            full.setCertificateEntry("trusted", full.getCertificate("expired"));
            save(full, FULL);
            KeyStore certificateOnly = load(null);
            certificateOnly.setCertificateEntry("trusted", full.getCertificate("signer"));
            save(certificateOnly, CERTIFICATE_ONLY);
            // A null path gives a new empty store, which is saved as the empty file.
            save(load(null), EMPTY);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void keytool(String aAlias, String aKeyAlgorithm, String... aMore)
            throws Exception {
        ProcessBuilder builder = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keystore", FULL.toString(), "-storepass", PASSWORD,
            "-alias", aAlias, "-keyalg", aKeyAlgorithm, "-dname", "CN=" + aAlias);
        // command() returns the builder's own list, so this appends the extra options after the
        // fixed ones.
        builder.command().addAll(List.of(aMore));
        // inheritIO sends keytool's output to the test's output; a non-zero exit code stops the
        // whole setup.
        if (builder.inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed for " + aAlias);
        }
    }

    /** Loads a PKCS12 file, or makes an empty store for a null path. */
    static KeyStore load(Path aFile) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A null resource is allowed here and is not closed; load with a null stream makes an
        // empty store.
        try (InputStream in = aFile == null ? null : new FileInputStream(aFile.toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static void save(KeyStore aStore, Path aFile) throws Exception {
        try (OutputStream out = new FileOutputStream(aFile.toFile())) {
            aStore.store(out, PASSWORD.toCharArray());
        }
    }

    /** Points the Windows-MY stand-in at the given file. */
    static void use(Path aStore) {
        System.setProperty("windows.my.keystore", aStore.toString());
        System.setProperty("windows.my.password", PASSWORD);
    }

    static Window await(Predicate<Window> aWanted) throws InterruptedException {
        // 200 rounds of 50 ms give about 10 seconds before the failure.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                // Only showing windows count, so hidden message boxes and disposed windows are
                // skipped; the first match in getWindows order wins.
                if (window.isShowing() && aWanted.test(window)) {
                    return window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the awaited window did not show");
    }

    /** Waits for the picker to show the first row's details. */
    static PKCSCertChainDialog awaitPicker() throws InterruptedException {
        return (PKCSCertChainDialog) await(window -> window instanceof PKCSCertChainDialog
            && !((PKCSCertChainDialog) window).textArea.getText().isEmpty());
    }

    /** Waits for a message box, closes it and returns its text. */
    static String awaitMessage() throws Exception {
        // A JOptionPane dialog holds the option pane as the first component of its content pane.
        JDialog box = (JDialog) await(window -> window instanceof JDialog
            && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane);
        Object message = ((JOptionPane) box.getContentPane().getComponent(0)).getMessage();
        // Hiding the box on the event thread ends the show call that opened it, and the hidden box
        // no longer matches a later await.
        SwingUtilities.invokeAndWait(() -> box.setVisible(false));
        return message.toString();
    }

    static AbstractButton button(Container aContainer, String aText) {
        // Depth first: each child is checked before that child's own children, and null means no
        // button has that text.
        for (Component child : aContainer.getComponents()) {
            if (child instanceof AbstractButton && aText.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            AbstractButton inner = child instanceof Container ? button((Container) child, aText) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Selects the alias in the picker, or no row for null, and presses its button. */
    static void pick(PKCSCertChainDialog aPicker, String aAlias) throws Exception {
        // The selection and the press run as one event-thread task, so no other event comes
        // between them.
        SwingUtilities.invokeAndWait(() -> {
            if (aAlias == null) {
                aPicker.certificateList.clearSelection();
            } else {
                aPicker.certificateList.setSelectedValue(aAlias, false);
            }
            button(aPicker, "SELECT THE CERTIFICATE").doClick();
        });
    }
}
