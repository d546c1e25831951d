/*
 * Gives a browser page one button that lets the user pick a certificate from the Windows-MY key
 * store and writes its chain into an HTML form. A click runs selectCertificate, which calls
 * getCertificateChain; that calls loadKeyStoreFromSmartCard to list key-entry aliases and show
 * PKCSCertChainDialog, checks the returned key and chain, and encodes the chain as Base64 text of
 * a PkiPath encoding. selectCertificate then writes the text into the field of document.forms[0]
 * named by the certificationChainField parameter. Each failure is shown in a message box and
 * init() rebuilds the button.
 */
import java.applet.Applet;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class StoreUSBCertApplet extends Applet {

    /**
     * Applet parameter naming the form field that receives the encoded chain.
     */
    private static final String CERT_CHAIN_FIELD_PARAM =
        "certificationChainField";
    /**
     * Applet parameter holding the button text; init reads it and getCertificateChain restores it.
     */
    private static final String SIGN_BUTTON_CAPTION_PARAM = 
        "signButtonCaption";
   	private static final String X509_CERTIFICATE_TYPE = "X.509";
    /**
     * CertPath encoding name; PkiPath is a DER sequence of the certificates.
     */
    private static final String CERTIFICATION_CHAIN_ENCODING = "PkiPath";
    /**
     * Key store type opened by loadKeyStoreFromSmartCard.
     */
    private static final String KEYSTORE_INSTANCE_TYPE = "Windows-MY";
    /**
     * Set by loadKeyStoreFromSmartCard and handed to the dialog; it stays set after the call.
     */
    KeyStore ks = null;
    
    /**
     * Static, so the caption and button are shared by all instances of this class in one class
     * loader; init replaces both each time it runs.
     */
    private static String signButtonCaption = null;
    private static JButton mSignButton;
    /**
     * Result of the last dialog; selectCertificate clears it before each attempt and
     * loadKeyStoreFromSmartCard returns it.
     */
    private PrivateKeyAndCertChain privateKeyAndCertChain = null;
    
    private void initFields() {
         ks = null;
    	 privateKeyAndCertChain = null;
    }
    
    /**
     * Reads the caption parameter and makes a fresh button that calls selectCertificate; getSize
     * is read here, so the button matches the applet's size at that moment.
     */
    public void init() {
        signButtonCaption = getParameter(SIGN_BUTTON_CAPTION_PARAM);
		mSignButton = new JButton(signButtonCaption);
        mSignButton.setLocation(0, 0);
        mSignButton.setSize(getSize());
        mSignButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    selectCertificate();
                }
            });

		// With a null layout components keep the bounds set on them, so the button stays at (0, 0)
		// with the applet's size.
		setLayout(null);
		// init() runs again after each error; the old button goes so that only the new one stays.
		removeAll();
        add(mSignButton);
    }
      
      
    
    /**
     * Runs on the event thread for each click. Clearing privateKeyAndCertChain first means a
     * dialog closed without a choice yields null rather than an earlier result.
     */
    private void selectCertificate() {
        try {
	     	privateKeyAndCertChain = null;
            System.out.println("privateKeyAndCertChain"+privateKeyAndCertChain);
            // The JavaScript bridge gives the page's window; the form is fetched before the dialog
            // opens.
            JSObject browserWindow = JSObject.getWindow(this);
            JSObject mainForm = (JSObject) browserWindow.eval(
                        "document.forms[0]");
			
            mSignButton.setSelected(false);
    
            CertificationChainAndSignatureBase64 certificateResult =
                getCertificateChain();
			
            if (certificateResult == null) {
                throw new JSException();
            }
        	String certChainFieldName = getParameter(CERT_CHAIN_FIELD_PARAM);
        	System.out.println("certChainFieldName"+certChainFieldName);
        	// getMember returns the form element with that name, and setMember writes the Base64
        	// chain into its value property.
        	JSObject certChainField = (JSObject) mainForm.getMember(
                        certChainFieldName);
            certChainField.setMember("value", certificateResult.mCertificationChain);
         	JOptionPane.showMessageDialog(this,
                        "Certificate selected Successfully.Click Register to proceed.");
		} 
        catch (DocumentSignException dse) {
            String errorMessage = dse.getMessage();
            JOptionPane.showMessageDialog(this, errorMessage);
			init();
        } 
        catch (SecurityException se) {
            se.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    "Unable to access the local file system.\n" +
                        "This applet should be started with full security " +
                        "permissions.\n" +
                        "Please accept to trust this applet when the Java " +
                        "Plug-In ask you.");
			init();
        } 
        catch (JSException jse) {
            jse.printStackTrace();
            mSignButton.setSelected(true);
            JOptionPane.showMessageDialog(this, 
                    "Unable to access some of the fields of the\n" +
                        "HTML form. Please check the applet parameters.");
			init();
        } 
        catch (Exception e) {
            e.printStackTrace();
            mSignButton.setSelected(true);
            JOptionPane.showMessageDialog(this, 
                    "Unexpected error: " + e.getMessage());
			init();
        }
    }

	
    /**
     * Disables the button while the dialog is open and turns the dialog's result into Base64 text,
     * converting each failure into a DocumentSignException whose message selectCertificate shows
     * as is. A null holder, a missing key and a missing chain each get their own message; the
     * checks run in that order, so with both key and chain missing the key message wins.
     */
    private CertificationChainAndSignatureBase64 getCertificateChain()
            throws DocumentSignException {
        mSignButton.setEnabled(false);
		PrivateKeyAndCertChain privateKeyAndCertChain = null;
        CertificationChainAndSignatureBase64 certificateResult =
            new CertificationChainAndSignatureBase64();
        try {

            try {
            	privateKeyAndCertChain = loadKeyStoreFromSmartCard();
            } 
            catch (GeneralSecurityException gsex) {
                String errorMessage =
                    "Can not extract the private key and certificate from " +
                    		"the usb token. Reason: " + gsex.getMessage();
                throw new DocumentSignException(errorMessage, gsex);
            } 
            catch (Exception ex) {
                String errorMessage =
                    "Can not read the keystore from the Usb Token.\n" +
                        "Possible reasons:\n" +
                        " - The usb token software is not installed.\n" +
                        " - The usb token is not inserted.\n" +
                        " - The PIN for the usb token is incorrect.\n" +
                        "Problem details: " + ex.getMessage();
                throw new DocumentSignException(errorMessage, ex);
            }
			// Null here means the dialog ended without a confirmed choice, e.g. it was closed by
			// its window button.
			if (privateKeyAndCertChain == null) {
                String errorMessage =
                    "Please select the Certificate properly.";
                throw new DocumentSignException(errorMessage);
            }
            PrivateKey privateKey = privateKeyAndCertChain.mPrivateKey;
            if (privateKey == null) {
                String errorMessage =
                    "Can not find the private key on the Usb Token.";
                throw new DocumentSignException(errorMessage);
            }
            Certificate[] certChain =
            	privateKeyAndCertChain.mCertificationChain;
            if (certChain == null) {
                String errorMessage =
                    "Can not find the certificate on the Usb Token.";
                throw new DocumentSignException(errorMessage);
            }

            try {
                certificateResult.mCertificationChain =
                    encodeX509CertChainToBase64(certChain);
            } 
            catch (CertificateException cee) {
                // A CertificateException from the factory or encoder is reported without its own
                // message.
                String errorMessage =
                    "Invalid certificate on the Usb Token.";
                throw new DocumentSignException(errorMessage);
            }
        } 
        finally {
            // Runs on success and on each thrown exception, so the button comes back enabled with
            // its caption on both paths.
            mSignButton.setText(signButtonCaption);
            mSignButton.setEnabled(true);
        }
        return certificateResult;
    }
    
    /**
     * Opens the key store and shows the dialog outside a browser; the result is discarded and
     * failures are only printed.
     */
    public static void main(String[] arg) {
    	try {
    		StoreUSBCertApplet app = new StoreUSBCertApplet();
            app.loadKeyStoreFromSmartCard();
		}
    	catch (Exception e) {
	     	e.printStackTrace();	
		}
	}
	
    /**
     * Opens the store, gathers aliases whose entries hold keys, and shows the chooser modally. An
     * empty store and a store with only certificate entries each raise their own error before any
     * window opens. The dialog is disposed in finally even if run throws, and its error message is
     * thrown after its holder was taken, so an error outranks a confirmed result.
     */
    private PrivateKeyAndCertChain loadKeyStoreFromSmartCard()
    	throws GeneralSecurityException, IOException, Exception {
		Vector <String> keyEntryAliases =  new Vector<String>();
		try {
		   	ks = KeyStore.getInstance(KEYSTORE_INSTANCE_TYPE); 
        }
      	catch (KeyStoreException ke) {
  			ke.printStackTrace();
  			throw new GeneralSecurityException(ke.getMessage());
		}
     	// Windows-MY takes no stream or password, but load must still run before aliases can be
     	// read.
     	ks.load(null, null);
		Enumeration<String> en = ks.aliases();
		String alias = null;
		if (!en.hasMoreElements()) {
      		throw new Exception("The keystore is empty!");
      	}
 		else{
    		// A fresh enumeration is taken for the loop; the first one only served the emptiness
    		// check.
    		en = ks.aliases();
 			while (en.hasMoreElements()) {
            	alias = en.nextElement();
            	// Only key entries are offered, since the dialog reads a private key for the
            	// chosen alias; trusted-certificate entries are skipped.
            	if(ks.isKeyEntry(alias)){
            		keyEntryAliases.add(alias);
        		}
 			}
 			if((keyEntryAliases.size())<=0){
  			  	throw new GeneralSecurityException("No Certificate found in your keystore");
 			} 
     		PKCSCertChainDialog dialog = new PKCSCertChainDialog(keyEntryAliases,ks);
			boolean dialogConfirmed = false;
			try{
		   		dialogConfirmed = dialog.run();
 		   	}
 		   	finally{
				dialog.dispose();
 		   	}
			// True once the select button was handled with an alias; a closed window leaves it
			// false and the field stays null.
			if(dialogConfirmed){
				try {
					privateKeyAndCertChain = dialog.getPrivateKeyAndCertChain();
				}
				catch (Exception e) {
	 			    e.printStackTrace();
				}
			}	
			String error = dialog.getErrorMessage();
			System.out.println("ERROR IN APPLET"+error);
			if (error !=null) {
 				throw new Exception(error);
			}
        } 
        // Returns the field, so the value reset in selectCertificate comes back when nothing was
        // chosen.
        return 	privateKeyAndCertChain;	
    }

	

  
    /**
     * Arrays.asList gives a fixed-size list over the array, the X.509 factory builds a CertPath
     * from it in the same order, and getEncoded with PkiPath gives one DER byte array that
     * Base64Utils turns into a string.
     */
    private static String encodeX509CertChainToBase64(
        Certificate[] aCertificationChain) throws CertificateException {
        List certList = Arrays.asList(aCertificationChain);
        CertificateFactory certFactory =
            CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
        CertPath certPath = certFactory.generateCertPath(certList);
        byte[] certPathEncoded = certPath.getEncoded(
            CERTIFICATION_CHAIN_ENCODING);
        return Base64Utils.base64Encode(certPathEncoded);
    }


    public StoreUSBCertApplet () {
    	initFields();
    }
/**
 * Carries the encoded chain from getCertificateChain to selectCertificate; its single field starts
 * null.
 */
static class CertificationChainAndSignatureBase64 {
        public String mCertificationChain;
        
    	private void initFields() {
	    	mCertificationChain = null;
		} 
        
        CertificationChainAndSignatureBase64()
        {
      		initFields();
        }
    }

    /**
     * Carries a message meant for the user; selectCertificate shows getMessage unchanged, and the
     * two-argument form keeps the cause for stack traces.
     */
    static class DocumentSignException extends Exception {
        public DocumentSignException(String aMessage) {
            super(aMessage);
        }

        public DocumentSignException(String aMessage, Throwable aCause) {
            super(aMessage, aCause);
        }
    }
	
}
