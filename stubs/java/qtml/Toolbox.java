package qtml;

/**
 * Stand-in for QTML's start-up and the Gestalt, QuickTime VR and QuickDraw 3D
 * start-up functions, and for the Windows entry points of QTJava.dll (WinJNINative).
 * It keeps whether each part is initialized and reports QuickTime 3.0.
 */
public final class Toolbox {
	/** The version that Gestalt('qtim') reports: QuickTime 3.0. */
	static final int QT_VERSION = 0x03008000;

	static boolean qtml, movies, vr, threeD;

	private Toolbox() {
	}

	public static short InitializeQTML(int flags) {
		qtml = true;
		return 0;
	}

	public static void TerminateQTML() {
		qtml = false;
	}

	public static short EnterMovies() {
		movies = true;
		return 0;
	}

	public static void ExitMovies() {
		movies = false;
	}

	/** Answers 'qtim' (QuickTime's version), 'qtvr' and 'qd3d' (present); others are unknown (-5551, gestaltUndefSelectorErr). */
	public static short Gestalt(int selector, int[] response) {
		switch (selector) {
		case 0x7174696d: // 'qtim'
			response[0] = QT_VERSION;
			return 0;
		case 0x71747672: // 'qtvr'
		case 0x71643364: // 'qd3d'
			response[0] = 1;
			return 0;
		default:
			return -5551;
		}
	}

	public static short InitializeQTVR() {
		vr = true;
		return 0;
	}

	public static short TerminateQTVR() {
		vr = false;
		return 0;
	}

	/** Returns nonzero on success, as QuickDraw 3D's Q3Initialize returns kQ3Success. */
	public static int Q3Initialize() {
		threeD = true;
		return 1;
	}

	public static int Q3Exit() {
		threeD = false;
		return 1;
	}

	public static int DoSecurityInit() {
		return 0;
	}

	public static void DestroyPortAssociations() {
		QuickDraw.destroyPortAssociations();
	}
}
