/*
 * Loads the sound library through QTNative.loadSL on first interface use.
 */
package quicktime.jdirect;

public interface SoundLib extends com.apple.jdirect.SharedLibrary, SharedLibrary {
    Object libraryInstance = QTNative.loadSL();
}
