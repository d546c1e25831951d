/*
 * Tests the certificate picker dialog over the Windows-MY keystore loaded from the full test
 * store. JUnit makes a new instance for each test, so the constructor gives every test a fresh
 * picker whose run call is already waiting on another thread. Each test ends with a pick, so that
 * call can finish.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The picker over the Windows-MY stand-in; each test opens it and closes it with a pick.
 */
class PKCSCertChainDialogTest {

    private final KeyStore mStore = KeyStore.getInstance("Windows-MY");
    private final PKCSCertChainDialog mPicker;
    private final CompletableFuture<Boolean> mConfirmed;

    /**
     * use must come before load, because the keystore reads its file and password properties when
     * it loads.
     */
    PKCSCertChainDialogTest() throws Exception {
        TestSupport.use(TestSupport.FULL);
        mStore.load(null, null);
        mPicker = new PKCSCertChainDialog(new Vector<>(List.of("signer", "expired")), mStore);
        // run goes to a pool thread so that the test thread stays free to drive the dialog; the
        // second test reads its Boolean result.
        mConfirmed = CompletableFuture.supplyAsync(mPicker::run);
        TestSupport.awaitPicker();
    }

    @Test
    void detailsShowTheSelectedCertificateAndWhetherItIsValid() throws Exception {
        String details = mPicker.textArea.getText();
        for (String line : List.of("Issued TO: CN=signer", "Issued By: CN=signer", "Valid From: ",
                "Valid TIll: ", "Validity Status: Valid")) {
            assertTrue(details.contains(line), details);
        }
        // Choosing the expired row without scrolling must switch the text area to that entry's
        // details.
        SwingUtilities.invokeAndWait(() -> mPicker.certificateList.setSelectedValue("expired", false));
        assertTrue(mPicker.textArea.getText().contains("Validity Status: Expired"));
        TestSupport.pick(mPicker, "signer");
    }

    @Test
    void pressWithNoRowStaysOpenAndALaterPickDropsThatError() throws Exception {
        // A null alias clears the selection before the button is pressed.
        TestSupport.pick(mPicker, null);
        assertTrue(mPicker.isShowing());
        assertEquals("Please select the certificate properly", mPicker.getErrorMessage());

        TestSupport.pick(mPicker, "signer");
        assertTrue(mConfirmed.get(10, TimeUnit.SECONDS));
        assertNull(mPicker.getErrorMessage());
        assertArrayEquals(mStore.getCertificateChain("signer"),
            mPicker.getPrivateKeyAndCertChain().mCertificationChain);
        assertNotNull(mPicker.getPrivateKeyAndCertChain().mPrivateKey);
    }
}
