/*
 * Parses an AIFF header from an open file through a native call and bundles the results: the
 * filled sound description bytes, a frame count and a data offset. On Win32 the static block links
 * the native method when the class loads.
 */
package quicktime.sound;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenFile;
import quicktime.jdirect.InterfaceLib;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.SoundLib;

/**
*<i>[Mac OS only]</i> A structure to hold basic info for encoding sound data.
*/
public final class SndInfo implements SoundLib,InterfaceLib
{
	public SoundComponentData sndData;
	public int numFrames;
	public int dataOffset;

	public static SndInfo parseAIFFHeader(OpenFile file) throws SoundException
	{
		// One-element arrays serve as out-parameters that the native call fills; element 0 of each
		// is read back after the error check.
		int[] numFrames = new int[1];
		int[] dataOffset = new int[1];
		SoundComponentData data = new SoundComponentData();
		
		SoundException.checkError(ParseAIFFHeader((short)QTObject.ID(file),
			data.getBytes(),numFrames,dataOffset));
		
		return new SndInfo(data,numFrames[0],dataOffset[0]);
	}

	private static native short ParseAIFFHeader(short fRefNum,byte[] scData, 
		int[] numFrames, int[] dataOffset);

	SndInfo(SoundComponentData sndData,int numFrames,int dataOffset)
	{
		this.sndData = sndData;
		this.numFrames = numFrames;
		this.dataOffset = dataOffset;
	}

	static {
		if(QTSession.isCurrentOS(QTSession.kWin32)) JDirectLinker.linkNativeMethods (SndInfo.class);
	}

}
