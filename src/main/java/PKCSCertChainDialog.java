/*
 * Shows a modal chooser over a list of aliases from a supplied KeyStore; choosing a row fills the
 * text area with that certificate's subject, issuer, dates and current validity. The button loads
 * the chosen alias's chain and private key into a PrivateKeyAndCertChain holder and signs a small
 * byte array with SHA1withRSA to prove the key works, keeping any failure as an error message. A
 * caller builds the dialog with aliases and store, calls run(), which blocks until the window
 * hides, then reads the holder and the error message. List rows and aliasesList positions must
 * match.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PKCSCertChainDialog extends JDialog{

    
    /**
     * Signature algorithm for the usability test in signDocument; initSign rejects a key that is
     * not an RSA key, and that failure ends up in strErrorMsg.
     */
    private static final String DIGITAL_SIGNATURE_ALGORITHM_NAME = "SHA1withRSA";
	String strAliasName;
	String strErrorMsg;
	/**
	 * Value run() returns: set true once the select handler finishes with a chosen alias, even
	 * when it recorded an error, and left false when the button is pressed with nothing chosen or
	 * the window is closed.
	 */
	boolean mResult;
    private KeyStore ks = null;
    /**
     * Filled in place by the select handler, so after a failure it can hold fields set before the
     * error, e.g. the chain but no key.
     */
    PrivateKeyAndCertChain privateKeyAndCertChain = null;
    JList certificateList = null;
    JTextArea textArea = null;
    String newline = "\n";
    /**
     * Aliases in list order; the selection listener maps a row index back to an alias through this
     * vector.
     */
    Vector<String> aliasesList = null;
    /**
     * Puts every field back to its starting value; both constructors call it first.
     */
    private void initFields() {
		strAliasName=null;
		strErrorMsg=null;
		mResult=false;
	 	ks = null;
	    privateKeyAndCertChain = null;
	    certificateList = null;
	    textArea = null;
	    newline = "\n";   
	    aliasesList = null;
	}
	/**
	 * Leaves the dialog without list, button or key store; only the two-argument constructor
	 * builds the window's contents.
	 */
	public PKCSCertChainDialog() {
    	initFields();
	}
    /**
     * labels is shown as the list and also kept as aliasesList; keyStore is read both for
     * certificate details and for the chosen entry's chain and key.
     */
    public PKCSCertChainDialog (Vector<String> labels, KeyStore keyStore) {
    	initFields();
    	setSize(new Dimension(400, 400));
        setBackground(SystemColor.control);
        setTitle(
            "Select your USB Token Digital Certificate from below List");
        setResizable(true);   
        ks = keyStore;
    	aliasesList = labels;
    	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = getSize();
        // Centres the 400 by 400 window: on a 1920 by 1080 screen it lands at (760, 340).
        int centerPosX = (screenSize.width - dialogSize.width) / 2;
        int centerPosY = (screenSize.height - dialogSize.height) / 2;
        setLocation(centerPosX, centerPosY);
                
        String signButtonCaption = "SELECT THE CERTIFICATE";
        final JButton signButton = new JButton(signButtonCaption);
        signButton.addActionListener (
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                // With no row chosen the dialog stays open, an error is recorded and mResult stays
                // false.
                if(certificateList.getSelectedValue()!=null){
                	strAliasName = ((certificateList.getSelectedValue()).toString());
					signButton_actionPerformed(strAliasName);
               	}
                else{
                	mResult = false;
                	strErrorMsg = "Please select the certificate properly";
               	} 
                }
            });
        
        // Created here so the select handler can fill its fields directly.
        privateKeyAndCertChain = new PrivateKeyAndCertChain();
        
        certificateList = new JList(labels);
        
        // Single selection keeps one alias per press, so the anchor index read in the listener is
        // the chosen row.
        certificateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListSelectionModel listSelectionModel = certificateList.getSelectionModel(); 
        
        JScrollPane scroll = new JScrollPane(certificateList);
        getContentPane().add(scroll, BorderLayout.NORTH);
        getContentPane().add(signButton, BorderLayout.SOUTH); 
            
        textArea = new JTextArea();
        textArea.setSize(400, 20);
       	textArea.setEditable(true);
		JScrollPane sp = new JScrollPane(textArea);
		getContentPane().add(sp, BorderLayout.CENTER);
		// Shows the details of the certificate selected in the list
		ListSelectionListener selectionListener = new ListSelectionListener() {
           	public void valueChanged(ListSelectionEvent e) {
           		// The listener is registered on the list's own selection model, so the event
           		// source is that model; the anchor index is the row last clicked or set.
           		DefaultListSelectionModel model = (DefaultListSelectionModel) e.getSource();
           		int index = model.getAnchorSelectionIndex();
				String alias = aliasesList.get(index);
            	// Clears the details of any earlier choice before writing the new ones.
            	textArea.setText("");
            	textArea.setCaretPosition(textArea.getDocument().getLength());
            	try{
                	X509Certificate x509cert = (X509Certificate) ks.getCertificate(alias);
                	textArea.append("Issued TO: "+ x509cert.getSubjectDN().getName());
                	textArea.append(newline);
            		textArea.append("Issued By: "+ x509cert.getIssuerDN().getName());
                	textArea.append(newline);
                	textArea.append("Valid From: "+ x509cert.getNotBefore());
                	textArea.append(newline);
                	textArea.append("Valid TIll: "+ x509cert.getNotAfter());
                	textArea.append(newline);
                	String isValid = "Valid";
                	// checkValidity compares the certificate dates with the current time; any
                	// failure, including a certificate not yet valid, is shown as Expired.
                	try{
                		x509cert.checkValidity();
                	}
                	catch(Exception ex){
                		isValid = "Expired";
                	}
                	textArea.append("Validity Status: " + isValid);
                	textArea.append(newline);
				}
            	catch(KeyStoreException kse){
            		kse.printStackTrace();
            		strErrorMsg = kse.getMessage();
            	}
			} 
		};  
		listSelectionModel.addListSelectionListener(selectionListener);
    
        addWindowListener (
            new WindowAdapter() {
                public void windowOpened (WindowEvent windowEvent) {
                // Selecting the first row when the window opens fires the selection listener, so
                // the first certificate's details show without a click.
                certificateList.setSelectedIndex(0);               	
                }
            });
    } 
    public PrivateKeyAndCertChain getPrivateKeyAndCertChain () {
       return privateKeyAndCertChain;
    }

    public String getErrorMessage () {
        return strErrorMsg;
    }
	/**
	 * setModal must come before setVisible: a modal dialog blocks here until a handler calls
	 * setVisible(false) or the window is closed, and only then is mResult read.
	 */
	public boolean run(){
		try{
			setModal(true);
			setVisible(true); 
        } 
        catch(NullPointerException e){
        	System.out.println("Its a Null Pointer and I dont know Y");
        } 
        catch(Exception e){
           	System.out.println("Its an Exception and I dont know Y");
        } 
        return mResult;
        } 

 /**
  * Runs on the event thread from the button; when the test signature passes the window hides. On a
  * failure strErrorMsg takes the exception message, yet mResult still becomes true and the window
  * still hides, so callers check getErrorMessage as well as run's result.
  */
 private void signButton_actionPerformed (String strAliasName) {
        if (strAliasName != null) {
            // An error from an earlier press must not outlive this one.
            strErrorMsg = null;
            try {
               	privateKeyAndCertChain.mCertificationChain = ks.getCertificateChain(strAliasName);
             	// The key is requested with a null password.
             	privateKeyAndCertChain.mPrivateKey = (PrivateKey)ks.getKey(strAliasName, null);
             	// Test signature to check that the private key is usable
            	byte[] bytes = (privateKeyAndCertChain.mPrivateKey.toString()).getBytes();
            	signDocument(bytes, privateKeyAndCertChain.mPrivateKey);
   				setVisible(false);
           	}
            catch (NoSuchAlgorithmException ge) {
                strErrorMsg = ge.getMessage();
            } 
            catch (UnrecoverableKeyException ge) {
                strErrorMsg = ge.getMessage();
            }
            catch(KeyStoreException kse){
                strErrorMsg = kse.getMessage();
            }
            catch (SignatureException se) {
                strErrorMsg = se.getMessage();
            } 
            catch (GeneralSecurityException ge) {
                strErrorMsg = ge.getMessage();
            } 
            catch (Exception e) {
            	strErrorMsg = e.getMessage();
            }
        }
     System.out.println("ERROR MESSAGE"+strErrorMsg);
        mResult = true;
        setVisible(false); 
}
/**
 * initSign binds the key, update feeds the bytes, and sign returns the signature and resets the
 * object for reuse.
 */
private byte[] signDocument(byte[] aDocument, PrivateKey aPrivateKey)
            throws GeneralSecurityException, SignatureException,Exception {
        Signature signatureAlgorithm =
            Signature.getInstance(DIGITAL_SIGNATURE_ALGORITHM_NAME);
        signatureAlgorithm.initSign(aPrivateKey);
        signatureAlgorithm.update(aDocument);
        return signatureAlgorithm.sign();
    }
	


}
