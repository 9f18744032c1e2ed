package quicktime.std.movies;

import quicktime.QTObject;

/**
  A saved edit state of a track, made by Track.newEditState and
  restored by Track.useEditState. The QTSession disposes of it.
*/
public final class TrackEditState extends QTObject {
	/**
	 * This reference keeps the track reachable for as long as this state can restore it.
	 */
	private Track track;	// keeps the track alive while its edit state is

	TrackEditState(Track track, int id) {
		super(id);
		this.track = track;
	}
}
