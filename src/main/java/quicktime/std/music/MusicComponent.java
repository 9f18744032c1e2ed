package quicktime.std.music;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;

public final class MusicComponent extends quicktime.std.comp.Component
		implements QuickTimeLib {

	static {
		if (QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(MusicComponent.class);
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * Open the MusicComponent.
	 */
	public MusicComponent() throws QTException {
		this(0);
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * Open the MusicComponent with a specific subtype
	 */
	public MusicComponent(int subtype) throws QTException {
		// 1836413801 is 'musi' packed big-endian; the no-argument constructor passes subtype 0.
		super(1836413801, subtype); // 'musi'
	}

	/**
	 * @exclude
	 */
	MusicComponent(int id, Object owner) {
		super(id, owner);
	}

	/**
	 * [<u>Part of the Music API</u>]<br>
	 * Get the synthesizer description.
	 */
	public SynthesizerDescription getDescription() throws StdQTException {
		SynthesizerDescription sd = new SynthesizerDescription();
		// The native call fills the description's bytes in place; a nonzero error throws instead
		// of returning the partly filled object.
		int err = MusicGetDescription(_ID(), sd.getBytes());
		StdQTException.checkError(err);
		return sd;
	}

	static native int MusicGetDescription(int id, byte[] sd);
}
