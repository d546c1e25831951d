import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The private key and certificate chain of the entry chosen in the picker dialog.
 */
public class PrivateKeyAndCertChain {
    public PrivateKey mPrivateKey;
    public Certificate[] mCertificationChain;
}
