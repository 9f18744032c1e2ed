/*
 * Wraps a native compression-dialog component that is opened with a fixed component type and a
 * subtype chosen by the subclass, and forwards each request to a native call keyed by the
 * component's _ID(). Settings move either as one value in a one-element int array tagged with a
 * selector code, or through a handle or atom container built by helper factories. Every native
 * result is passed to StdQTException.checkError.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.AtomContainer;
import quicktime.util.QTHandleRef;

public class CompressionDialog extends Component implements QuickTimeLib
{
	static
	{
		// Native methods are bound through JDirectLinker only on Windows.
		if (QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(CompressionDialog.class);
	}

	/**
	 * Package-private, so only classes in this package, such as the image dialog, choose the
	 * subtype.
	 */
	CompressionDialog(int type) throws QTException
	{
		super(1935893609 /* 'scdi' */, type);
	}

	/**
	   Shows the settings dialog. A result of 1 from the native call is reported
	   as a cancel error.
	*/
	public void requestSettings() throws StdQTException
	{
		int		result = SCRequestImageSettings(_ID());

		if (result == 1)
			throw(new StdQTException(-128));
		else
			StdQTException.checkError(result);
	}

	public QTHandleRef getInfoState() throws QTException
	{
		return QTHandleRef.fromCompressionDialogState(this);
	}

	public void setInfoState(QTHandleRef stateH) throws StdQTException
	{
		// SCSetInfo takes its value through a one-element array; the slot carries the handle's
		// native ID.
		int[]	intVals	= new int[1];
		intVals[0] = ID(stateH);
		StdQTException.checkError(SCSetInfo(_ID(), 1936946273 /* 'ssta' */, intVals));
	}

	public void setInfoPreferences(int flags) throws StdQTException
	{
		int[]	intVals	= new int[1];
		intVals[0] = flags;
		StdQTException.checkError(SCSetInfo(_ID(), 1886545254 /* 'pref' */, intVals));
	}

	public int getInfoPreferences() throws StdQTException
	{
		int[]	intVals	= new int[1];
		// The native call fills the array's only slot, which is read after the error check.
		StdQTException.checkError(SCGetInfo(_ID(), 1886545254 /* 'pref' */, intVals));
		return intVals[0];
	}

	public AtomContainer getSettings() throws StdQTException
	{
		return AtomContainer.fromCompressionDialog(this);
	}

	/**
	 * Unlike the handle overload, this one uses the atom-container call instead of SCSetInfo.
	 */
	public void setInfoState(AtomContainer container) throws StdQTException
	{
		StdQTException.checkError(SCSetSettingsFromAtomContainer(_ID(), ID(container)));
	}

	private static native int SCRequestImageSettings(int id);

	private static native int SCGetInfo(int id, int type, int[] theInfo);

	private static native int SCSetInfo(int id, int type, int theInfo);

	private static native int SCSetInfo(int id, int type, int[] theInfo);

	private static native int SCGetInfo(int id, int type, short[] theInfo);

	private static native int SCSetInfo(int id, int type, short[] theInfo);

	private static native int SCGetInfo(int id, int type, byte[] theInfo);

	private static native int SCSetInfo(int id, int type, byte[] theInfo);

	private static native int SCSetSettingsFromAtomContainer(int id, int atomContainerH);
}
