/*
 * Tests the session's life cycle: an open session reports major version 3 or more, objects created
 * in it are registered by ID and dropped on close, and the VR and 3D flags start those parts until
 * close. Opens nest, so a session opened twice needs two closes, and a third close is accepted
 * without error. Asking for a version above the one found fails with a message and leaves no
 * session.
 */
package quicktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import quicktime.util.QTHandle;

public class QTSessionTest {
	@After
	public void closeAll() {
		// Closes until no session is left, so that a failed test does not pass an open session to
		// the next.
		while (QTSession.isInitialized())
			QTSession.close();
	}

	@Test
	public void opensAndClosesDisposingWhatIsStillRegistered() throws QTException {
		QTSession.open();
		assertTrue(QTSession.isInitialized());
		assertTrue(QTSession.getMajorVersion() >= 3);
		QTHandle h = new QTHandle(16, true);
		int id = QTObject.ID(h);
		assertTrue(QTSession.isMember(id));
		QTSession.close();
		assertFalse(QTSession.isInitialized());
		assertFalse(QTSession.isMember(id));
	}

	@Test
	public void opensVRAnd3DOnRequest() throws QTException {
		QTSession.open(QTSession.kInitVR | QTSession.kInit3D);
		assertTrue(QTSession.isVRInitialized());
		assertTrue(QTSession.is3DInitialized());
		QTSession.close();
		assertFalse(QTSession.isVRInitialized());
		assertFalse(QTSession.is3DInitialized());
	}

	@Test
	public void aSessionOpenedTwiceStaysOpenUntilClosedTwice() throws QTException {
		QTSession.open();
		QTSession.open();
		QTSession.close();
		assertTrue(QTSession.isInitialized());
		QTSession.close();
		assertFalse(QTSession.isInitialized());
		QTSession.close();
		assertFalse(QTSession.isInitialized());
	}

	@Test
	public void aVersionAboveTheOneFoundIsRefused() throws QTException {
		try {
			// Adding 10 to the version found makes the request surely too high.
			QTSession.open(QTSession.getMajorVersion() + 10, 0, 0);
			throw new AssertionError("opened");
		} catch (QTException e) {
			assertEquals("Version of QuickTime not found", e.getMessage());
		}
		assertFalse(QTSession.isInitialized());
	}
}
