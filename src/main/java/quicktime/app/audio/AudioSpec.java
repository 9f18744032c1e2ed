package quicktime.app.audio;

import quicktime.QTException;

/**
 * An object with a sound volume that may be muted.  A muted object keeps its
 * volume as a negative value.
 */
public interface AudioSpec {

	/** Returns the volume (positive even when muted). */
	public float getVolume() throws QTException;

	/** Sets the volume, keeping the muted state. */
	public void setVolume(float volume) throws QTException;

	/** Returns true if the sound is muted. */
	public boolean isMuted() throws QTException;

	/** Mutes or unmutes the sound. */
	public void setMuted(boolean muted) throws QTException;
}
