/*
 * Identifies a codec component by its native id. Four shared constants carry the special ids 0,
 * -1, -2 and -3 used as codec selectors. fromSpatialSettings builds one from the int stored at
 * offset 4 of a SpatialSettings record. The package-private constructor passes a fresh Object as
 * the callbacks argument.
 */
package quicktime.std.image;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.qtcomponents.SpatialSettings;

/**
	Identifies a codec component; also provides the special codec selectors.
*/
public class CodecComponent extends ComponentIdentifier implements QuickTimeLib
{
    static {
	if (QTSession.isCurrentOS(QTSession.kWin32)) {
	    JDirectLinker.linkNativeMethods(CodecComponent.class);
	}
    }
    /**
     * All four selectors are built once when the class loads, after the native methods are linked.
     */
    public static final CodecComponent anyCodec = new CodecComponent(0);
    public static final CodecComponent bestSpeedCodec = new CodecComponent(-1);
    public static final CodecComponent bestFidelityCodec = new CodecComponent(-2);
    public static final CodecComponent bestCompressionCodec = new CodecComponent(-3);

    public static CodecComponent fromSpatialSettings(SpatialSettings ss) {
	return new CodecComponent(
		     getIntFromArray(ss.getBytes(), 4)); // codecID is at offset 4
    }

    CodecComponent(int id) {
	super(id, new Object());
    }
    
    private static native int getIntFromArray(byte[] arr, int offset);
}
