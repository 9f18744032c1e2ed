import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import quicktime.QTSession;
import quicktime.app.QTFactory;
import quicktime.app.display.QTCanvas;
import quicktime.app.display.QTDrawable;
import quicktime.app.players.QTPlayer;
import quicktime.io.QTFile;

/**
 * The start of QuickTime for Java: shows the image or movie file named on the
 * command line in a window and, for a movie, starts it. Closing the window
 * removes the canvas's client and closes the session; a file that can't be shown
 * closes the session too, and the program ends with its error.
 */
public class ShowFile {
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: ShowFile FILE");
			System.exit(2);
		}
		QTSession.open();
		final Frame frame = new Frame(args[0]);
		final QTCanvas canvas = new QTCanvas(QTCanvas.kInitialSize, 0.5f, 0.5f);
		frame.add(canvas);
		QTDrawable drawable;
		try {
			drawable = QTFactory.makeDrawable(new QTFile(args[0]));
		} catch (Exception e) {
			QTSession.close();
			throw e;
		}
		canvas.setClient(drawable, true);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				canvas.removeClient();
				QTSession.close();
				frame.dispose();
			}
		});
		frame.pack();
		frame.setVisible(true);
		if (drawable instanceof QTPlayer)
			((QTPlayer)drawable).setRate(1);
	}
}
