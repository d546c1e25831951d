import java.util.Base64;

/**
 * Base64 encoding of the certification chain written into the HTML form field.
 */
public class Base64Utils {

    /**
     * Returns the given bytes in the standard Base64 alphabet, on one line.
     */
    public static String base64Encode(byte[] aData) {
        return Base64.getEncoder().encodeToString(aData);
    }
}
