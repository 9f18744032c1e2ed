/*
 * Wraps a graphics device handle in a QTHandleRef that does not own it, so this wrapper never
 * disposes the device. Static factories get handles from the current device, the device list, the
 * main device, a rectangle or a sequence grabber. Instance methods pass the stored handle to
 * native calls that initialize, select, step through or query devices. On Windows the native
 * methods are linked in the static initializer. getBounds reads the device record's bytes
 * directly.
 */
package quicktime.qd;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTHandleRef;

/**
 * The <code>GDevice</code> class interfaces to the <code>GDeviceRef</code>
 * of QuickTime
 */
public final class GDevice  extends QTHandleRef implements QuickTimeLib
{
    private static final int singleDevicesBit = 0;
    private static final int    dontMatchSeedsBit = 1;
    private static final int allDevicesBit = 2;

    public static GDevice fromSequenceGrabber(SequenceGrabber sg) throws StdQTException
    {
        int[] gWorld = new int[1];
        int[] device = new int[1];
        // SGGetGWorld fills both arrays but only the device handle is kept, and checkError turns a
        // failing status into an exception before any wrapper is built.
        StdQTException.checkError(SGGetGWorld(QTObject.ID(sg),gWorld,device));
        return new GDevice(device[0]);
    }

    private GDevice(int id) {
        // A fresh Object goes in as the reference, and isOwner is false, so the handle is borrowed
        // rather than owned.
        super(id,new Object(),false);
    }

    public static GDevice get() {
        return new GDevice(GetGDevice());
    }

    public static GDevice getList() {
        return new GDevice(GetDeviceList());
    }

    public static GDevice getMain() {
        return new GDevice(GetMainDevice());
    }

    public static GDevice getMax(QDRect r) {
        return new GDevice(GetMaxDevice(r.getRect()));
    }

    public void init(int mode,int flags) {
        // The mode is narrowed to short, so values outside that range wrap before reaching the
        // native call.
        InitGDevice((short)mode, flags, _ID());
    }

    public void setAttribute(int attribute,boolean flag) {
        SetDeviceAttribute(_ID(), (short)attribute, flag ? (byte)1 : (byte)0);
    }

    public void set() {
        SetGDevice(_ID());
    }

    public GDevice getNext() {
        return new GDevice(GetNextDevice(_ID()));
    }

    public boolean testAttribute(int attribute) {
        // Any nonzero native result counts as the attribute being set.
        return (0 != TestDeviceAttribute(_ID(),(short)attribute));
    }

    public PixMap getPixMap() {
        return PixMap.fromGDevice(this);
    }

    public QDRect getBounds() {
        byte[] bytes = new byte[8];
        // The bounds rectangle is the 8 bytes starting at offset 34 of the device record, and
        // QDRect.fromArray decodes them.
        getBytesAt(34,8,bytes,0);
        return QDRect.fromArray(bytes,8);
    }

    // begin private native method declarations
    private static native int SGGetGWorld(int sg,int[] gWorld,int[] device);
    private static native int GetGDevice();
    private static native int GetDeviceList();
    private static native int GetMainDevice();
    private static native int GetMaxDevice(byte[] bytes);
    private static native void InitGDevice(short mode,int flags,int id);
    private static native void SetDeviceAttribute(int id,short attribute,byte flag);
    private static native void SetGDevice(int id);
    private static native int GetNextDevice(int id);
    private static native int TestDeviceAttribute(int id,short attribute);
    // end private native method declarations

    static {
        // Only Windows needs this explicit binding of the native declarations above.
        if (QTSession.isCurrentOS(QTSession.kWin32)) {
            JDirectLinker.linkNativeMethods(GDevice.class);
        }
    }
}
