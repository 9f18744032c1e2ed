/*
 * Wraps a block of native QuickTime memory as image data and reads or writes bytes, shorts and
 * ints in it with bounds checks. The factory methods each find a base address and size from an
 * existing object (a pointer, a locked handle, a PixMap's pixel memory or a sprite's image data),
 * then pass it to the private constructor along with that object as the locker. The public
 * constructors allocate new memory instead, and the int[] ones copy pixels into it. The rowBytes
 * value is -1 from fromQTPointer, fromQTHandle and fromSprite, and 0 unless a constructor sets it.
 */
package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.PixMap;
import quicktime.std.StdQTException;
import quicktime.std.anim.Sprite;

/*
 * This class represents a native QuickTime pointer holding image data.<br>
 * It can also wrap the pixel memory of a PixMap or the image data of a Sprite.
 */
public final class RawEncodedImage extends QTPointer implements QuickTimeLib, EncodedImage {
	private int rowBytes;
	static {if (QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods(RawEncodedImage.class);}

    /**
     * Shares qp's memory without copying and keeps qp as the locker; rowBytes is -1 because a
     * plain pointer carries no row layout.
     */
    public static RawEncodedImage fromQTPointer(QTPointerRef qp) {
    	return new RawEncodedImage(QTObject.ID(qp), qp.getSize(), qp, -1);
    }

    /**
     * Constructs a <code>RawEncodedImage</code> sharing the memory of
     * <code>qh</code>. Calls <code>qh.lock()</code>.
     */
   public static RawEncodedImage fromQTHandle(QTHandleRef qh) {
    	// Locking keeps the handle's block from moving, so the address taken by toQTPointer stays
    	// valid; nothing here unlocks it again.
    	qh.lock();
    	return RawEncodedImage.fromQTPointer(qh.toQTPointer());
    }

    
    private static native short getShortFromHandle(int id, int offset);
    private static native int getIntFromPointer(int id, int offset);
    private static native int GetPixBaseAddr(int pixmap);
    private static native short GetSpriteProperty(int spriteID, int propertyID, int[] value);
    private static native void copyArrayToPointer(int[] array, int arrayOffset, int pointer, int pointerOffset, int len);


    /*
     * Create a RawEncodedImage from a PixMap. The new RawEncodedImage shares
     * the memory of the PixMap and keeps its rowBytes value.
     */
    public static RawEncodedImage fromPixMap(PixMap p) {
        // Height is bounds.bottom minus bounds.top, read as shorts at offsets 10 and 6 of the
        // QuickDraw PixMap record, which starts with a 4-byte base address and a 2-byte rowBytes
        // field.
        int height = getShortFromHandle(QTObject.ID(p), 10) - getShortFromHandle(QTObject.ID(p), 6);
        // The mask clears the two top flag bits of the rowBytes field; e.g. a raw 0x8140 gives
        // 320, and with a height of 240 the size is 76800 bytes.
        int rowBytes = getShortFromHandle(QTObject.ID(p), 4) &  0x3FFF;        
        int size = height * rowBytes;

        int base;
        // Offscreen maps get their base address from GetPixBaseAddr; otherwise the ID is
        // dereferenced twice and the int at offset 0, the record's base address field, is read.
        if (p.isOffscreen())
        	base = GetPixBaseAddr(QTObject.ID(p));
        else
            base = getIntFromPointer(getIntFromPointer(QTObject.ID(p), 0), 0);

        return new RawEncodedImage(base, size, p, rowBytes);
    }
        
    public static RawEncodedImage fromSprite(Sprite s) throws StdQTException {
    	// One-element array used as an out parameter that the native call fills; checkError throws
    	// on a nonzero result before img[0] is used.
    	int[] img = new int[1];
        StdQTException.checkError(GetSpriteProperty(QTObject.ID(s), 3, img));
        return new RawEncodedImage(img[0], s.getImageDataSize(), s, -1);
    }
            
    public RawEncodedImage(byte[] p) throws QTException {super(p);}
        
    /*
     * Create a RawEncodedImage as large as the array supplied and copy
     * the array into it.
     */
    public RawEncodedImage(int[] pixels) throws QTException {
        // Four bytes per int, so 100 pixels need 400 bytes; rowBytes stays 0 here.
        this(pixels.length * 4, false);
        copyFromArray(0,pixels,0,pixels.length);
    }    
    /*
     * Create a RawEncodedImage holding a copy of the array, with the given rowBytes value.
     */
    public RawEncodedImage(int[] pixels, int rb) throws QTException {
        this(pixels.length * 4, false);
        copyFromArray(0,pixels,0,pixels.length);
        rowBytes = rb;
    }    

    public RawEncodedImage(int h, boolean copy) throws QTException {super(h, copy);}
    public RawEncodedImage(int h, boolean copy, int rb) throws QTException {
        super(h, copy);
        rowBytes = rb;
    }
    private RawEncodedImage(int oid, int size, Object locker, int rb) {
        super(oid, size, locker);
        rowBytes = rb;
    }

    public Object clone() {
	    // The new pointer is passed with a null locker, so the clone keeps no reference to this
	    // object but does keep its rowBytes.
	    return new RawEncodedImage(makeAndCopyPtr(0, getSize()), getSize(), null, rowBytes);
    }
	


    public byte getByte(int offset) { 
        // An offset is valid only if the whole value fits: 0 to size-1 for bytes, size-2 for
        // shorts, size-4 for ints, so with size 8 getInt accepts 0 to 4 and size 0 rejects every
        // offset.
        if (offset > (getSize() - 1) || offset < 0) 
            throw new ArrayIndexOutOfBoundsException();
        return getByteAt(offset);
    }
    public void setByte(int offset, byte b) { 
        if (offset > (getSize() - 1) || offset < 0) 
            throw new ArrayIndexOutOfBoundsException();
        setByteAt(offset, b);
    }
    public short getShort(int offset) { 
        if (offset > (getSize() - 2) || offset < 0) 
            throw new ArrayIndexOutOfBoundsException();
        return getShortAt(offset);
    }
    public void setShort(int offset, short b) { 
        if (offset > (getSize() - 2) || offset < 0) 
            throw new ArrayIndexOutOfBoundsException();
        setShortAt(offset, b);
    }
    public int getInt(int offset) { 
        if (offset > (getSize() - 4) || offset < 0) 
            throw new ArrayIndexOutOfBoundsException();
        return getIntAt(offset);
    }
    public void setInt(int offset, int b) { 
        if (offset > (getSize() - 4) || offset < 0) 
            throw new ArrayIndexOutOfBoundsException();
        setIntAt(offset, b);
    }
    public void setInts(int offset, int [] b) { 
        // Bytes offset up to offset + 4 × length must lie inside the block; an empty array at
        // offset == size passes and copies nothing.
        if (offset + b.length * 4 > (getSize()) || offset < 0) 
            throw new ArrayIndexOutOfBoundsException();
        copyArrayToPointer(b, 0, _ID(), offset, b.length * 4);
    }
    	
    public int getRowBytes() {return rowBytes;}
}
