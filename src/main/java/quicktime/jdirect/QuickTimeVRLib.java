/*
 * Loads the VR library through QTNative.loadVR on first interface use.
 */
package quicktime.jdirect;

public interface QuickTimeVRLib extends com.apple.jdirect.SharedLibrary, SharedLibrary {
    Object libraryInstance = QTNative.loadVR();
}
