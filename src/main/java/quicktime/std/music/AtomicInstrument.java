package quicktime.std.music;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.movies.AtomContainer;
import quicktime.util.QTUtils;

/**
 * This class represents the structure of an atomic instrument.
 */

public final class AtomicInstrument extends AtomContainer implements
		QuickTimeLib {

	static {
		// Native methods are linked explicitly only when running on Win32.
		if (QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(AtomicInstrument.class);
	}

	/**
	 * Constructs empty container
	 */
	public AtomicInstrument() throws QTException {
		// allocate() runs before the superclass constructor, so a failed allocation throws before
		// any wrapper object exists.
		super(allocate(), null, false);
	}

	/*
	 * @exclude
	 */
	AtomicInstrument(int id, Object owner) {
		// Wraps an existing container id; nothing is allocated here.
		super(id, owner, false);
	}

	private static int allocate() throws StdQTException {
		int[] id = { 0 };
		short err = QTNewAtomContainer(id);
		if (err != 0)
			throw new StdQTException(err);
		return id[0];
	}

	/**
	 * @exclude
	 */
	private static native int NAPickEditInstrument(int na, int rate, byte[] me,
			int c1, int c2, int ai, int f);

	/**
	 * Put up a dialog box allowing the user to edit the AtomicInstrument.
	 * 
	 * @param na
	 *            A NoteAllocator
	 * @param title
	 *            Title for the dialog
	 * @param f
	 *            Alignment for dialog
	 */
	public void pickEditInstrument(NoteAllocator na, String title, int f)
			throws StdQTException {
		// The rate and the two middle arguments are always passed as zero.
		StdQTException.checkError(NAPickEditInstrument(QTObject.ID(na), 0,
				QTUtils.String2PString(title, 255), 0, 0, _ID(), f));
	}

	/**
	 * @exclude
	 */
	private static native int NANewNoteChannelFromAtomicInstrument(int na,
			int ai, int part, int[] id);

	/**
	 * Makes a new NoteChannel for this instrument with the default NoteAllocator.
	 */
	public NoteChannel newNoteChannel(int part) throws QTException {
		return newNoteChannel(NoteAllocator.getDefault(), part);
	}

	/**
	 * Makes a new NoteChannel for this instrument with the given NoteAllocator.
	 */
	public NoteChannel newNoteChannel(NoteAllocator na, int part)
			throws StdQTException {
		int[] noteChannel = { 0 };
		// The error is checked only after the lock state is restored, so a failing native call
		// still reaches the unlock step.
		int err = NANewNoteChannelFromAtomicInstrument(QTObject.ID(na),
				lockAndDeref(0), part, noteChannel);
		if (!isLocked())
			unlock();
		StdQTException.checkError(err);
		return new NoteChannel(na, noteChannel[0], null);
	}

	private static native short QTNewAtomContainer(int[] id);
}
