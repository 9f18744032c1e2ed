/*
 * Picks and loads the native library behind each group of bindings for the running OS, and returns
 * whatever library object the platform linker gives back. Each loader checks Windows first, then
 * Mac OS, and throws UnsatisfiedLinkError on any other system, so an unsupported OS fails while
 * the caller's static field is being initialized. On Windows these loaders use only two libraries:
 * QTJavaNative for the QuickTime and interface groups, and QTJava for the rest. On Mac OS each
 * group gets its own system library.
 */
package quicktime.jdirect;

import quicktime.QTSession;

final class QTNative
{
    /**
     * Backs QuickTimeLib.libraryInstance, so it runs when that interface is first initialized.
     */
    static Object loadQT() {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            return JDirectLinker.loadLibrary("QTJavaNative");
        else if (QTSession.isCurrentOS(QTSession.kMacOS))
            return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("QuickTimeLib");
        else
            throw new UnsatisfiedLinkError("Unknown OS");
    }

    static Object loadIL() {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            return JDirectLinker.loadLibrary("QTJavaNative");
        else if (QTSession.isCurrentOS(QTSession.kMacOS))
            return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("InterfaceLib");
        else
            throw new UnsatisfiedLinkError("Unknown OS");
    }

    static Object loadPL() {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            return JDirectLinker.loadLibrary("QTJava");
        else if (QTSession.isCurrentOS(QTSession.kMacOS))
            return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("AppleJava");
        else
            throw new UnsatisfiedLinkError("Unknown OS");
    }

    /**
     * Backs QuickTimeVRLib.libraryInstance.
     */
    static Object loadVR() {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            return JDirectLinker.loadLibrary("QTJava");
        else if (QTSession.isCurrentOS(QTSession.kMacOS))
            return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("QuickTimeVRLib");
        else
            throw new UnsatisfiedLinkError("Unknown OS");
    }

    static Object load3D() {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            return JDirectLinker.loadLibrary("QTJava");
        else if (QTSession.isCurrentOS(QTSession.kMacOS))
            return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("QuickDraw\u2122 3D");
        else
            throw new UnsatisfiedLinkError("Unknown OS");
    }

    /**
     * Backs SoundLib.libraryInstance.
     */
    static Object loadSL() {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            return JDirectLinker.loadLibrary("QTJava");
        else if (QTSession.isCurrentOS(QTSession.kMacOS))
            return com.apple.mrj.jdirect.JDirectLinker.loadLibrary("SoundLib");
        else
            throw new UnsatisfiedLinkError("Unknown OS");
    }
}
