/*
 * Keeps a text string in native handle memory, either C-style, ending in a zero byte, or
 * Pascal-style, with a leading length byte. The format is fixed at construction and held in
 * strFormat, and toJavaString and fromJavaString pick the C or Pascal accessor from it.
 * fromCodecName wraps a string handle stored inside a CodecName rather than allocating one.
 */
package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.image.CodecName;

public class StringHandle extends QTHandleRef implements QuickTimeLib {
	static {if (QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods(StringHandle.class);}
    private int strFormat;

	public static final int kCStringFormat = 1;
    public static final int kPStringFormat = 2;
    
    private static native int getIntFromPointer(int h, int offset);
    
    public static StringHandle fromCodecName(CodecName name) {
    	// The int at offset 40 of the CodecName's memory is taken as a string handle, with the
    	// CodecName kept as locker and the contents treated as Pascal format.
    	int stringH = getIntFromPointer(QTObject.ID(name), 40);    	
    	return new StringHandle(stringH, name, StringHandle.kPStringFormat);
    }

    /**
     * Convert <code>str</code> to Pascal or C format.
     */
    public StringHandle(String str, int format) throws QTException {
    	// One byte more than the text holds the C terminator or the Pascal length byte.
    	super(str.length()+1, false);
        strFormat = format;
        if (strFormat == kCStringFormat) {
            setCStringAt(0, str.length(), str);
        } else if (strFormat == kPStringFormat) {
            // A Pascal length byte can count at most 255 characters; longer text and any unknown
            // format throw error -50.
            if (str.length() > 255) throw new QTException(-50);
            setPStringAt(0, str.length(), str);
        } else throw new QTException(-50);
    }
    protected StringHandle(int h, Object locker, int format) {
        super(h, locker, false);
        strFormat = format;
    }
    /**
     * Subtracts the extra terminator or length byte; a handle wrapped by fromCodecName reports its
     * own size minus one.
     */
    public int getStringLength() {return getSize() - 1;}
    public int getFormat() {return strFormat;}
    
    /**
     * Convert the contents to a java String.
     */                                         
    public String toJavaString() throws UtilException {
        if (strFormat == kCStringFormat) return getCStringAt(0);
        else return getPStringAt(0);
    } 
    
    public void fromJavaString(String jstr) throws UtilException {
        if (strFormat == kCStringFormat) setCStringAt(0, getSize(), jstr);
        else setPStringAt(0, getSize() < 255?getSize():255, jstr);
    }
                
    public String toString() {
        try {
            return getClass().getName() + "[" + toJavaString() + "]";
        } catch (UtilException e) {
            // Falls back to empty brackets so toString never throws.
            return getClass().getName() + "[]";
        }
    }

}
