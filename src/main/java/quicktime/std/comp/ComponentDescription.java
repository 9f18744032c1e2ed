/*
 * Holds a fixed 20-byte native record of five 32-bit fields: type at offset 0, subtype at 4,
 * manufacturer at 8, flags at 12 and mask at 16. These are read and written through getIntAt and
 * setIntAt. Serialization writes the five fields big-endian and reads them back into native order,
 * so a stream written on one byte order loads correctly on the other. The bytes are also passed
 * whole to native code, both to count matching components and by ComponentIdentifier to search for
 * or describe components.
 */
package quicktime.std.comp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;

public class ComponentDescription extends QTByteObject implements QuickTimeLib
{	
    /**
     * Five 4-byte fields give 20 bytes; the serialization loops step through offsets 0, 4, 8, 12
     * and 16 using this size.
     */
    private static final int kNativeSize = 20;
    static final long serialVersionUID = 1680706231499437269L;

    static {
	if (QTSession.isCurrentOS(QTSession.kWin32)) {
	    JDirectLinker.linkNativeMethods(ComponentDescription.class);
	}
    }

    public ComponentDescription() {
	super(kNativeSize);
    }

    public ComponentDescription(int type) {
	this();
	setType(type);
    }

    public ComponentDescription(int comType, int comSubType, 
				int comManufacturer, int comFlags, 
				int comFlagsMask)
    {
	this();
	setType(comType);
	setSubType(comSubType);
	setManufacturer(comManufacturer);
	setFlags(comFlags);
	setMask(comFlagsMask);
    }

    private ComponentDescription(byte[] bytes) {
	super(bytes);
    }

    private void readObject(ObjectInputStream s) 
		throws IOException
    {
	// bytes is assigned a fresh array before the loop, because the loop writes each converted
	// field through getBytes().
	bytes = new byte[kNativeSize];
	byte[] b = new byte[kNativeSize];
	s.readFully(b);
	// Each 4-byte field is read from the stream copy, flipped from big-endian to native order, and
	// stored at the same offset.
	for(int i=0; i<kNativeSize; i += 4) {
	    int val = getIntFromArray(b, i);
	    val = EndianOrder.flipBigEndianToNative32(val);
	    setIntInArray(getBytes(), i, val);
	}
    }

    private void writeObject(ObjectOutputStream s) 
		throws IOException
    {
	// The big-endian form goes into a temporary array, so this object's own bytes stay in native
	// order after writing.
	byte[] b = new byte[kNativeSize];
	for(int i=0; i<kNativeSize; i += 4) {
	    int val = getIntFromArray(getBytes(), i);
	    val = EndianOrder.flipNativeToBigEndian32(val);
	    setIntInArray(b, i, val);
	}
	s.write(b);
    }

    private static native int getIntFromArray(byte[] data, int offset);

    private static native void setIntInArray(byte[] data, 
		int offset, int val);

    public int getType() {
	return getIntAt(0);
    }

    public void setType(int type) {
	setIntAt(0, type);
    }

    public int getSubType() {
	return getIntAt(4);
    }

    public void setSubType(int subType) {
	setIntAt(4, subType);
    }

    public int getManufacturer() {
	return getIntAt(8);
    }

    public void setManufacturer(int manufacturer) {
	setIntAt(8, manufacturer);
    }

    public int getFlags() {
	return getIntAt(12);
    }

    public void setFlags(int flags) {
	setIntAt(12, flags);
    }

    public int getMask() {
	return getIntAt(16);
    }

    public void setMask(int mask) {
	setIntAt(16, mask);
    }

    /**
     * The whole 20-byte record, mask included, is handed to the native counter.
     */
    public int count() {
	return CountComponents(getBytes());
    }

    private static native int CountComponents(byte[] bytes);

    /**
     * Flags are printed with fromOSType like the code fields, and the mask is left out of the
     * text.
     */
    public String toString() {
	return super.toString() + "[type="+
			QTUtils.fromOSType(getType())+
			",subType="+
			QTUtils.fromOSType(getSubType())+
			",manufacturer="+
			QTUtils.fromOSType(getManufacturer())+
			",flags="+
			QTUtils.fromOSType(getFlags())+
			"]";
    }

    /**
     * The copy is built by the private byte-array constructor from this object's current bytes.
     */
    public Object clone() {
	return new ComponentDescription(getBytes());
    }
}
