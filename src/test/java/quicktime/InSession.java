package quicktime;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A base of tests that run in an open session, with a folder for their files. */
public abstract class InSession {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void openSession() throws QTException {
		QTSession.open();
	}

	@After
	public void closeAll() {
		// Sessions nest, so close until none is open and the next test starts closed.
		while (QTSession.isInitialized())
			QTSession.close();
	}
}
