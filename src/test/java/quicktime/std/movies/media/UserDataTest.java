/*
 * Builds a movie file whose movie, track and media each carry user data, flattens it to disk,
 * reopens it and reads every item back. It then removes items from the reopened movie's user data
 * and checks what is left. The helper text reads a NAME text item by index and language, and
 * assertNotFound expects a lookup to fail with the not-found code.
 */
package quicktime.std.movies.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;
import quicktime.util.QTPointer;

/** User data of movies, tracks and media, saved with the movie. */
public class UserDataTest extends InSession {
	private static final int NAME = 0xa96e616d, MINE = 0x6d696e65; // '©nam', 'mine'

	/**
	 * The handle's bytes become a String in the platform's default charset.
	 */
	private static String text(UserData ud, int index, int language) throws QTException {
		return new String(ud.getText(NAME, index, (short)language).getBytes());
	}

	private static void assertNotFound(UserData ud, int type) {
		try {
			// Index 1 is the first item of a type, so this throws whenever the type has no items.
			// Reaching fail means an item was found.
			ud.getData(type, 1);
			fail();
		} catch (QTException e) {
			assertEquals(-2026, e.errorCode()); // userDataItemNotFound
		}
	}

	@Test
	public void userDataSavedWithTheMovieReadsBackAfterReopening() throws Exception {
		QTFile f = new QTFile(new File(folder.getRoot(), "ud.mov"));
		Movie m = Movie.createMovieFile(f, 0, 0x80000000);
		Track t = m.addTrack(4, 2, 0);
		new VideoMedia(t, 600);
		UserData movie = m.getUserData();
		movie.addText(new QTHandle("title".getBytes()), NAME, 1, (short)0);
		// Same type and index as the line above, but language code 1 instead of 0, so the two
		// texts are stored side by side.
		movie.addText(new QTHandle("titre".getBytes()), NAME, 1, (short)1);
		movie.addData(new QTHandle(new byte[] { 1, 2, 3 }), MINE);
		UserData.fromTrack(t).addData(new QTHandle(new byte[] { 4 }), MINE);
		UserData.fromMedia(Media.getTrackMedia(t)).setDataItem(new QTPointer(new byte[] { 5, 6 }), MINE, 1);
		// Flattening writes the movie and all three levels of user data into f, and the reopened
		// movie below sees only what was saved.
		m.flatten(0, f, 0, 0, 0x80000000, 0, null);

		Movie again = Movie.fromFile(OpenMovieFile.asRead(f));
		UserData ud = again.getUserData();
		assertEquals("title", text(ud, 1, 0));
		assertEquals("titre", text(ud, 1, 1));
		assertEquals(3, ud.getData(MINE, 1).getSize());
		// Passing 0 starts the walk over types, so NAME comes first and MINE follows NAME.
		assertEquals(NAME, ud.getNextType(0));
		assertEquals(MINE, ud.getNextType(NAME));
		Track t2 = again.getIndTrack(1);
		assertEquals(4, UserData.fromTrack(t2).getData(MINE, 1).getBytes()[0]);
		// The media item holds the bytes {5, 6}, so byte 1 is 6.
		assertEquals(6, UserData.fromMedia(Media.getTrackMedia(t2)).getDataItem(2, MINE, 1).getBytes()[1]);

		ud.removeText(NAME, 1, (short)0);
		assertEquals("titre", text(ud, 1, 1));
		ud.removeData(MINE, 1);
		assertNotFound(ud, MINE);
		// One NAME item is left after one of the two languages was removed.
		assertEquals(1, ud.countType(NAME));
		ud.removeText(NAME, 1, (short)1);
		assertEquals(0, ud.countType(NAME));
		// movie is the user data of the first, in-memory movie, so the removals made on the
		// reopened copy leave it untouched and it still has one MINE item.
		assertNotFound(new UserData(movie.putIntoHandle()), NAME + 1);
		assertEquals(1, new UserData(movie.putIntoHandle()).countType(MINE));
	}
}
