/*
 * Tests the applet when it is started through its main method and when it is hosted on the example
 * page. On the page, a pick must fill the form's certChain field with the chosen chain in Base64
 * PkiPath form. The error test switches the keystore file between clicks to reach each failure
 * message, then opens a page whose field name is misspelt. The windows that each test leaves open
 * are disposed by closeWindows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The stand-alone start, and the applet on the example page in the stand-in browser page.
 */
class StoreUSBCertAppletTest {

    private static final File EXAMPLE = new File("example/index.html");
    private static final String CAPTION = "Choose your certificate";

    /**
     * Disposes every window in one event: one at a time from this thread, the last dispose was
     * seen to wait for ever on an event thread that AWT had shut down.
     */
    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    void standAloneStartListsKeyEntriesOnlyAndPicksWithoutError() throws Exception {
        TestSupport.use(TestSupport.FULL);
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Standard error is captured so the last check can require that the run printed nothing
        // there; the finally restores it even when an assertion fails.
        System.setErr(new PrintStream(errors, true));
        try {
            CompletableFuture<Void> run =
                CompletableFuture.runAsync(() -> StoreUSBCertApplet.main(new String[0]));
            PKCSCertChainDialog picker = TestSupport.awaitPicker();
            // The full store also holds the certificate entry "trusted", which must not be
            // offered.
            assertEquals(Set.of("signer", "dsa", "expired"), Set.copyOf(picker.aliasesList));
            TestSupport.pick(picker, "signer");
            run.get(10, TimeUnit.SECONDS);
        } finally {
            System.setErr(err);
        }
        assertEquals("", errors.toString());
    }

    @Test
    void pickWritesTheChainAsBase64PkiPathIntoTheFormField() throws Exception {
        TestSupport.use(TestSupport.FULL);
        AppletPage page = AppletPage.open(EXAMPLE);
        AbstractButton button = appletButton();
        // The button must take all of its parent's size.
        assertEquals(button.getParent().getSize(), button.getSize());

        // The click goes through invokeLater, so this thread does not wait on it and can answer
        // the picker and message box that its handling shows.
        SwingUtilities.invokeLater(button::doClick);
        TestSupport.pick(TestSupport.awaitPicker(), "signer");
        assertEquals("Certificate selected Successfully.Click Register to proceed.",
            TestSupport.awaitMessage());

        JSObject form = (JSObject) page.eval("document.forms[0]");
        String value = (String) ((JSObject) form.getMember("certChain")).getMember("value");
        // Decoding the field's value and reading it as a PkiPath must give back the signer chain
        // in the order the store holds it.
        assertEquals(Arrays.asList(TestSupport.load(TestSupport.FULL).getCertificateChain("signer")),
            CertificateFactory.getInstance("X.509").generateCertPath(
                new ByteArrayInputStream(Base64.getDecoder().decode(value)), "PkiPath")
                .getCertificates());
    }

    @Test
    void errorPathsShowTheirOwnMessages() throws Exception {
        AppletPage.open(EXAMPLE);
        AbstractButton button = appletButton();

        // Each click loads the keystore again, so switching the file between clicks chooses the
        // failure.
        TestSupport.use(TestSupport.EMPTY);
        assertTrue(clickForMessage(button).endsWith("Problem details: The keystore is empty!"));

        // This store holds only a certificate entry, so it has no key entry to offer.
        TestSupport.use(TestSupport.CERTIFICATE_ONLY);
        assertEquals("Can not extract the private key and certificate from the usb token. "
            + "Reason: No Certificate found in your keystore", clickForMessage(button));

        TestSupport.use(TestSupport.FULL);
        SwingUtilities.invokeLater(button::doClick);
        PKCSCertChainDialog picker = TestSupport.awaitPicker();
        // Closing the picker by its window control, with no pick, gives its own message.
        SwingUtilities.invokeAndWait(() ->
            picker.dispatchEvent(new WindowEvent(picker, WindowEvent.WINDOW_CLOSING)));
        assertEquals("Please select the Certificate properly.", TestSupport.awaitMessage());

        SwingUtilities.invokeLater(button::doClick);
        PKCSCertChainDialog dsaPicker = TestSupport.awaitPicker();
        TestSupport.pick(dsaPicker, "dsa");
        String message = TestSupport.awaitMessage();
        assertTrue(message.startsWith("Can not read the keystore from the Usb Token."), message);
        assertTrue(message.endsWith("Problem details: " + dsaPicker.getErrorMessage()), message);
        // The DSA key makes the picker record an error, and the applet's message ends with that
        // same text.
        assertTrue(dsaPicker.getErrorMessage().contains("DSA"), message);
        // Each error runs init() again, which must not pile a button on the old one.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, appletButton().getParent().getComponentCount());

        Path typo = Path.of("target", "typo.html");
        // The copy differs only in value="certChain" becoming certChian, which must lead to the
        // form-field message below.
        Files.writeString(typo, Files.readString(EXAMPLE.toPath())
            .replace("value=\"certChain\"", "value=\"certChian\""));
        // The old page's frame is disposed first, because appletButton returns the first showing
        // frame with the caption and would find the old one.
        closeWindows();
        AppletPage.open(typo.toFile());
        SwingUtilities.invokeLater(appletButton()::doClick);
        TestSupport.pick(TestSupport.awaitPicker(), "signer");
        assertEquals("Unable to access some of the fields of the\n"
            + "HTML form. Please check the applet parameters.", TestSupport.awaitMessage());
    }

    /**
     * Waits for a showing frame that holds a button with the caption, then returns that button.
     */
    private static AbstractButton appletButton() throws InterruptedException {
        return TestSupport.button(TestSupport.await(window -> window instanceof JFrame
            && TestSupport.button(window, CAPTION) != null), CAPTION);
    }

    /**
     * Clicks without waiting, then closes the message box that follows and returns its text.
     */
    private static String clickForMessage(AbstractButton aButton) throws Exception {
        SwingUtilities.invokeLater(aButton::doClick);
        return TestSupport.awaitMessage();
    }
}
