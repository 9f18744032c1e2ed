/*
 * Groups interface and primitive bindings over the library QTNative.loadQT loads.
 */
package quicktime.jdirect;

public interface QuickTimeLib extends InterfaceLib, PrimitivesLib {
    Object libraryInstance = QTNative.loadQT();
    String name = "QTJava";
}
