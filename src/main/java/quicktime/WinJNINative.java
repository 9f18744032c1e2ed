package quicktime;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Loads the QTJava native library and exposes its Windows-only entry points.
 */
final class WinJNINative {
    static {
        // QTJava is loaded on Windows only; after Java 1.1 loading goes through doPrivileged so it
        // uses this class's permissions rather than its callers'.
        if (QTSession.isCurrentOS (QTSession.kWin32)) {
            if (QTSession.getJavaVersion() == 65537)	// Java 1.1
                System.loadLibrary("QTJava");
            else // Do the privelegedAction thingy
                new PrivelegedAction().establish();
        }
    }

    private WinJNINative() { }
    static native int DoSecurityInit();
    static native void DestroyPortAssociations();

    private static class PrivelegedAction	{
        void establish() {
            AccessController.doPrivileged
                (new PrivilegedAction() {
                    public Object run() {
                        System.loadLibrary("QTJava");
                        return null; // nothing to return
                    }
                }
                 );
        }
    }
}
