package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.qtcomponents.ImageCompressionDialog;
import quicktime.util.QTHandleRef;

/**
 * The <code>ColorTable</code> class represents the <code>ColorTable</code>
 * data structure in QuickTime.
 */
public final class ColorTable extends QTHandleRef implements QuickTimeLib
{
    public static final int kNativeSize = 16;

    /**
     * Create a new <code>ColorTable</code> from the specified
     * <code>ImageDescription</code>
     * @param desc the <code>ImageDescription</code>
     * @return the new <code>ColorTable</code>, or <code>null</code>
     * if there is no ColorTable specified in the description.
     * @see ImageDescription
     */
    public static ColorTable fromImageDescription(ImageDescription desc) throws QTException
    {
        int[] id = new int[1];
        // A clut ID of -1 returns null without calling the native code.
        if (desc.getClutID() == -1) return null;
        StdQTException.checkError(GetImageDescriptionCTable(QTObject.ID(desc),id));
        // Both -1 and 0 in the returned handle are treated as no table.
        if (id[0] == -1 || id[0] == 0) return null;
        // Every factory here wraps the handle with isOwner false.
        return new ColorTable(id[0],false);
    }

    /**
     * Create a new <code>ColorTable</code> from a <code>Movie</code>
     * @param mov the <code>Movie</code>
     * @return the new <code>ColorTable</code>, or <code>null</code>
     * if the movie does not have an associated ColorTable.
     * @see Movie
     */
    public static ColorTable fromMovie(Movie mov) throws QTException
    {
        int[] id = new int[1];
        StdQTException.checkError(GetMovieColorTable(QTObject.ID(mov),id));
        if (id[0] == 0) return null;
        return new ColorTable(id[0],false);
    }

    /**
     * Create a new <code>ColorTable</code> from the specified <code>PixMap</code>
     * @param pix the <code>PixMap</code>
     * @return the new <code>ColorTable</code>
     * @see PixMap
     */
    public static ColorTable fromPixMap(PixMap pix) {
        // Reads the table handle as an int at offset 42 of the PixMap handle. Unlike the other
        // factories, it passes pix as ref.
        return new ColorTable(getIntFromHandle(QTObject.ID(pix),42),pix,false);
    }

    /**
     * create a new <code>ColorTable</code> from the specified
     * <code>ImageCompressionDialog</code>.
     * @param cd the <code>ImageCompressionDialog</code>
     * @return the <code>ColorTable</code> or <code>null</code>
     * @see ImageCompressionDialog
     */
    public static ColorTable fromCompressionDialog(ImageCompressionDialog cd) throws QTException
    {
        int[] id = new int[1];
        // 1668052340 is the info type 'clut'
        StdQTException.checkError(SCGetInfo(QTObject.ID(cd),1668052340,id));
        if (id[0] == 0) return null;
        return new ColorTable(id[0],false);
    }

    private ColorTable(int id,boolean isOwner) throws QTException
    {
        super(id,null,isOwner);
    }

    private ColorTable(int id,Object ref,boolean isOwner)
    {
        super(id,ref,isOwner);
    }

    public int getCtSeed() {
        // Layout read here: seed int at 0, flags short at 4, size short at 6.
        return getIntAt(0);
    }

    public int getCtSize() {
        // The short is sign-extended when widened to int.
        return getShortAt(6);
    }

    public String toString()
    {
        return super.toString()+"[ctSeed="+getCtSeed()+",ctFlags=0x"+
            Integer.toHexString(getShortAt(4))+",numEntries="+
            getCtSize()+"]";
    }

    // native methods
    private static native short GetImageDescriptionCTable(int desc,int[] table);
    private static native short GetMovieColorTable(int mov,int[] table);
    private static native int SCGetInfo(int compHandle,int infoType,int[] out);
    private static native int getIntFromHandle(int handle,int offset);
    // end native methods declaration

    static {
        // Natives are linked explicitly only on Win32.
        if (QTSession.isCurrentOS(QTSession.kWin32)) {
            JDirectLinker.linkNativeMethods(ColorTable.class);
        }
    }
}
