package quicktime.jdirect;

/** Shared library interface; its loaded instance is used to link native methods. */
public interface QuickDraw3DLib extends com.apple.jdirect.SharedLibrary, SharedLibrary
{
	/** A field that is used to specify the library instance */
	Object libraryInstance = QTNative.load3D();
}
