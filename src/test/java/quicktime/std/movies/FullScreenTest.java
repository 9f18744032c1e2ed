/*
 * Checks that each FullScreen size query and each begin call report the main display's size,
 * whatever size is asked for. The test opens the QuickTime session itself instead of extending
 * InSession, and an @After hook closes the session afterwards.
 */
package quicktime.std.movies;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Toolkit;

import org.junit.After;
import org.junit.Test;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.GDevice;

/** Full screen: its sizes are the display's. */
public class FullScreenTest {
	@After
	public void closeAll() {
		// Closes in a loop until the session reports that it is no longer initialized, so no open
		// left behind by the test carries over to the next one.
		while (QTSession.isInitialized())
			QTSession.close();
	}

	@Test
	public void theFullScreenIsTheDisplaysWhateverSizeIsAsked() throws QTException {
		QTSession.open();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		FullScreen fs = new FullScreen();
		assertEquals(screen, fs.getMainScreenSize());
		assertEquals(screen, fs.getScreenSize(GDevice.getMain()));
		// Asking for 320 x 240 or 640 x 480 still yields the screen's own dimensions.
		assertEquals(screen, fs.preflightSize(null, 320, 240));
		assertEquals(screen, fs.begin(0));
		assertEquals(screen, fs.begin(GDevice.getMain(), 640, 480, 0));
		fs.end();
		// end is called a second time, and the test expects this to pass without any exception.
		fs.end();
	}
}
