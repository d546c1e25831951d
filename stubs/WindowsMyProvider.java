/*
 * Stand-in for Windows' own security provider, which these machines lack: it registers only the
 * KeyStore type "Windows-MY", backed by a PKCS12 file (see WindowsMyKeyStore). It is installed
 * by stubs/windows-my.security, passed as -Djava.security.properties.
 */
import java.security.Provider;

/**
 * Provider of the "Windows-MY" keystore type.
 */
public class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("WindowsMyStandIn", "1.0", "Windows-MY keystore read from a PKCS12 file");
        put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
    }
}
