/*
 * Stand-in for Windows' personal certificate store, which these machines lack. It reads the
 * PKCS12 file named by the system property windows.my.keystore, opened with the password in
 * windows.my.password, and answers only the calls that the project makes.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * KeyStoreSpi of the "Windows-MY" type over a PKCS12 file.
 */
public class WindowsMyKeyStore extends KeyStoreSpi {

    private static final String FILE_PROPERTY = "windows.my.keystore";
    private static final String PASSWORD_PROPERTY = "windows.my.password";
    private KeyStore mStore;
    private char[] mPassword;

    /**
     * Opens the file whatever stream and password are given, as Windows opens its store with
     * neither.
     */
    public void engineLoad(InputStream aStream, char[] aPassword)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        mPassword = System.getProperty(PASSWORD_PROPERTY, "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty(FILE_PROPERTY))) {
            mStore = KeyStore.getInstance("PKCS12");
            mStore.load(in, mPassword);
        } catch (KeyStoreException kse) {
            throw new IOException(kse);
        }
    }

    public Enumeration<String> engineAliases() {
        return call(() -> mStore.aliases());
    }

    public boolean engineIsKeyEntry(String aAlias) {
        return call(() -> mStore.isKeyEntry(aAlias));
    }

    public Certificate engineGetCertificate(String aAlias) {
        return call(() -> mStore.getCertificate(aAlias));
    }

    public Certificate[] engineGetCertificateChain(String aAlias) {
        return call(() -> mStore.getCertificateChain(aAlias));
    }

    /**
     * Returns the key with the file's password, as Windows hands its keys out without one.
     */
    public Key engineGetKey(String aAlias, char[] aPassword)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return mStore.getKey(aAlias, mPassword);
        } catch (KeyStoreException kse) {
            throw new IllegalStateException(kse);
        }
    }

    /**
     * A read of the loaded store; KeyStore calls these only once it is loaded.
     */
    private interface StoreRead<T> {
        T read() throws KeyStoreException;
    }

    private static <T> T call(StoreRead<T> aRead) {
        try {
            return aRead.read();
        } catch (KeyStoreException kse) {
            throw new IllegalStateException(kse);
        }
    }

    // The project never makes the calls below.

    public Date engineGetCreationDate(String aAlias) { throw unsupported(); }
    public void engineSetKeyEntry(String aAlias, Key aKey, char[] aPassword,
            Certificate[] aChain) { throw unsupported(); }
    public void engineSetKeyEntry(String aAlias, byte[] aKey, Certificate[] aChain) {
        throw unsupported();
    }
    public void engineSetCertificateEntry(String aAlias, Certificate aCert) { throw unsupported(); }
    public void engineDeleteEntry(String aAlias) { throw unsupported(); }
    public boolean engineContainsAlias(String aAlias) { throw unsupported(); }
    public int engineSize() { throw unsupported(); }
    public boolean engineIsCertificateEntry(String aAlias) { throw unsupported(); }
    public String engineGetCertificateAlias(Certificate aCert) { throw unsupported(); }
    public void engineStore(OutputStream aStream, char[] aPassword) { throw unsupported(); }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not a call the project makes");
    }
}
