package quicktime;

import java.awt.Canvas;
import java.awt.Frame;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import quicktime.app.display.QTCanvas;
import quicktime.app.time.TaskThread;
import quicktime.jdirect.InterfaceLib;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.jdirect.QuickDraw3DLib;
import quicktime.jdirect.QuickTimeLib;
import quicktime.jdirect.QuickTimeVRLib;
import quicktime.jdirect.SoundLib;
import quicktime.qd.ColorTable;
import quicktime.qd.Pict;
import quicktime.qd.PixMap;
import quicktime.qd.Polygon;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.qd3d.QD3DException;
import quicktime.sound.SPBDevice;
import quicktime.std.StdQTException;
import quicktime.std.anim.SpriteWorld;
import quicktime.std.clocks.TimeBase;
import quicktime.std.comp.Component;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecNameList;
import quicktime.std.image.DSequence;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MovieEditState;
import quicktime.std.movies.TrackEditState;
import quicktime.std.movies.media.UserData;
import quicktime.util.QTBuild;
import quicktime.util.QTHandleRef;
import quicktime.util.QTPointerRef;
import quicktime.util.QTUtils;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;
import sun.awt.Win32DrawingSurface;

/**
 * <i>QTSession</i> manages and maintains the QuickTime (for Java) session. 
 * <p>
 * Use <i>QTSession</i> to initialize and terminate a QuickTime Java session allowing your program to
 * call the QuickTime Java API from the Java virtual machine (VM). <i>QTSession</i> additionally  
 * keeps a registry of the native QuickTime objects that your program allocates; objects still
 * registered when the session terminates are disposed of then.
 * <p>
 * <i>QTSession</i> also maintains a list of active <i>QTCanvas</i> objects, whose clients are
 * removed when the session terminates.
 * <p>
 *
 * @see			#addActiveCanvas 
 * @see			#removeActiveCanvas 
 */
 

public final class QTSession 
	implements QuickTimeLib, QuickTimeVRLib, QuickDraw3DLib	{


	static {
		QTBuild.expired();
		
		// Security setup runs only when a security manager is installed; without one, class
		// loading goes straight to the library checks.
		if (System.getSecurityManager() == null)
			;
		else if (isCurrentOS(QTSession.kWin32)) {
			// getJavaVersion packs major << 16 | minor, so Java 1.1 gives 65537; the call also
			// runs the VM vendor check during class initialization.
			if (getJavaVersion() == 65537) {	// Java 1.1
				// Calling this native initializes WinJNINative, whose static block loads QTJava
				// first; any nonzero result refuses the class.
				if (WinJNINative.DoSecurityInit() != 0) {
					System.out.println("SecurityException:quicktime.QTSession");
					throw new SecurityException("quicktime.QTSession");
				}
			}
	        else // Do the privelegedAction thingy
				new PrivelegedAction().establish();
		}
		// Every native library must be present before linking; the first missing one stops class
		// loading with its name in the error.
		if (isCurrentOS(QTSession.kWin32))	{
			if (QuickTimeLib.libraryInstance == null)	{
				throw new UnsatisfiedLinkError("QuickTimeLib");
			}
			if (InterfaceLib.libraryInstance == null)	{
				throw new UnsatisfiedLinkError("InterfaceLib");
			}
			if (PrimitivesLib.libraryInstance == null)	{
				throw new UnsatisfiedLinkError("PrimitivesLib");
			}
			if (SoundLib.libraryInstance == null)	{
				throw new UnsatisfiedLinkError("SoundLib");
			}
		}
		// Native methods are linked only after all the library checks above have passed.
		if (isCurrentOS(QTSession.kWin32))	{
			JDirectLinker.linkNativeMethods(QTSession.class);
		}
	}
	
	/**
	 * doneVMCheck is set only after every check passes, so a rejected VM fails again on the next
	 * call.
	 */
	private static void doVMCheck() {
		if (!doneVMCheck) {
			/* do version and properties check */
	
			String versionNumber = System.getProperty("java.version");
			// Splitting on runs of non-digits turns "1.8.0_292" into {"1","8","0","292"}, giving
			// jVersion = 1 << 16 | 8 = 65544; a bare "11" gives 11 << 16 | 0.
			String[] vParts = versionNumber.split("[^0-9]+");
			int vInt = Integer.parseInt(vParts[0]);
	
			jVersion = vInt << 16;
			
			int vPointFloat = 0;
			if (vParts.length > 1)		
				vPointFloat = Integer.parseInt(vParts[1]);
			
			jVersion = jVersion | vPointFloat;
	
			// Anything below 1.1 is refused, e.g. "1.0.2" with major 1 and minor 0.
			if  (vInt < 1 || (vInt == 1 && vPointFloat < 1))
				throw new QTRuntimeException("QTJava requires Java Version 1.1 or greater");
		
			String vendor = System.getProperty("java.vendor");
			// On Windows only Netscape and Microsoft vendors are refused; elsewhere the vendor
			// string must begin with "Apple " including the space.
			if (isCurrentOS(kWin32)) {
				// Netscape and Microsoft VMs are not supported
				if (vendor.startsWith("Netscape") || vendor.startsWith("Microsoft"))
					throw new QTRuntimeException("QTJava requires Sun Java VM 1.1 or greater");
			} else {
				if (!vendor.startsWith("Apple "))
					throw new QTRuntimeException("QTJava requires Apple Java VM 1.1 or greater");
			}
			doneVMCheck = true;
		}
	}

	private QTSession()	{
	}

	/**
	 * Gets the Java version the virtual machine is running.
     *
	 * @return                  a value identifying the current version of Java.
	 */
	public static int getJavaVersion() {
		// Zero means not yet computed; the first call runs the full VM check and may throw
		// QTRuntimeException.
		if (jVersion == 0)
			doVMCheck();
			
		return jVersion;
	}
		
	/**
	 * Checks the currently running operating system.
     *
	 * @param os                a target operating system.
	 * @return                  <i>true</i> if the current operating system is the same as <i>os</i>.
	 */
	public static boolean isCurrentOS(int os) {
		// osConstant 0 means not yet detected, and -1 makes every query false. Detection compares
		// the first three characters of os.name case-sensitively, and any name not starting with
		// "Mac" counts as kWin32.
		if (osConstant <= 0) {
			if (osConstant == -1)
				return false;
				
			String str = System.getProperty("os.name");
			if (str.regionMatches(false, 0, "Mac", 0, 3))
				osConstant = kMacOS;
			else if (str.regionMatches(false, 0, "Win", 0, 3))
				osConstant = kWin32;
			else osConstant = kWin32;
		}
		// os is tested as a bit mask, so kMacOS | kWin32 matches either platform.
		if ((os & osConstant) == 0)
			return false;
		return true;
	}
		
	/**
	 * Checks whether QuickTime for Java is initialized and ready to use.
     *
	 * @return                  <i>true</i> if QuickTime is initialized and running.
	 */
	public static boolean isInitialized(){
		if (initDone == 0)
			return false;
		return true;
	}
	
	/**
	 * Checks whether QuickTime VR support is initialized and ready to use.
     *
	 * @return                  <i>true</i> if QuickTime VR support is initialized.
	 */
	public static boolean isVRInitialized(){
		return vrinitialized;
	}
	
	/**
	 * Checks whether QuickDraw 3D is initialized and ready to use.
     *
	 * @return                  <i>true</i> if is initialized and running.
	 */
	public static boolean is3DInitialized(){
		return threeDInitialised;
	}
	
	/**
	 * Initializes the QuickTime system (QTML on Windows).
     *
	 * @param flags 			initialization bitfield flags.
     * @exception QTException if initialization fails.
	 */
	public static void initialize(int flags) throws QTException	{
		// The VM check runs outside the lock, so an unsupported VM throws before any session state
		// changes.
		doVMCheck();
		synchronized (LOCK)	{
			// initDone counts nested initializations; only the first call does native setup, and
			// later calls just increment it.
			if (initDone == 0)	{
				if (!isCurrentOS(kMacOS))	{
					int rc = InitializeQTML(flags);
					StdQTException.checkError(rc);
					// The hidden frame is created once and kept across sessions; pack() creates
					// its native peer, which runs SCanv.addNotify and sets wPort.
					if (frame == null) {
					    frame = new Frame();
				        frame.setLayout(null);
				        frame.add(new SCanv());
				    }
				    frame.pack();
				}
				// If InitializeQTML reports an error, checkError throws before this point and
				// initDone stays 0.
				QTObject.qtIsNOTInitialized = false;
				initDone = 1;
				// One-pixel scratch graphics worlds are made on each first initialization and
				// cleared again in terminate.
				QDGraphics.scratch = new QDGraphics(new QDRect(1, 1));
				QDGraphics.validScratch = new QDGraphics(new QDRect(1, 1));
			}
			else initDone ++;
		}
	}
	
	/**
	 * Initializes QuickTime VR support, initializing QuickTime first if needed.
     *
     * @exception QTException if initialization fails.
	 */
	public static void initializeVR() throws QTException {
		// Opens a session if none exists; no matching terminate is issued here.
		if (!isInitialized())
			initialize(0);
		// On Mac OS no native VR setup is done, yet the flag is still set; if InitializeQTVR
		// reports an error the flag stays false.
		if (!vrinitialized) {
			if (!isCurrentOS(kMacOS))	{
				if (QuickTimeVRLib.libraryInstance == null)	{
					throw new UnsatisfiedLinkError("QuickTimeVRLib");
				}
				StdQTException.checkError(InitializeQTVR());
			}
		}
		vrinitialized = true;
	}
		
	/**
	 * Initializes the QuickDraw3D system.
     *
	 * @exception QTException if initialization fails.
	 */
	public static void initialize3D()
		throws QTException {
		
		if (!isInitialized())
			initialize(0);
		if (!threeDInitialised)	{
			if (isCurrentOS(kMacOS))	{
				// On Mac OS a gestalt error throws before Q3Initialize is tried.
				gestalt(1902392164);	// 'qd3d'
			}		
			else if (QuickDraw3DLib.libraryInstance == null)	{
				throw new UnsatisfiedLinkError("QuickDraw3DLib");
			}
			// A result of 0 from Q3Initialize counts as failure and leaves the flag false.
			if (Q3Initialize() == 0)
				throw new QD3DException(-28487);
		}
		threeDInitialised = true;
	}
		
	/** Use this method if you do not require any special QuickTime requirements or libraries. */
	public static void open() throws QTException	{
		// The default requires QuickTime major version 3 and initializes no optional features.
		open(3, 0, 0);
	}
	
	/**
	 * Initializes QuickTime as well as any optional capabilities defined in kInit*.
     *
	 * @param open 				Flags indicating the extra optional features
	 *                         	that you'd like to initialize at open time. You
	 *                         	can use the kInitVR and kInit3D flags, or'd together.
     * @exception QTException if QuickTime or a requested feature cannot be initialized.
	 */
	public static void open(int open) throws QTException	{
		open(3, 0, open);
	}
	
	/** Opens a session that requires at least the given QuickTime version. */
	public static void open(int requiredVersionMajor, int requiredVersionMinor, int open)
	throws QTException {
		// Each open adds one to the initialization count, so each successful open needs one close.
		initialize(0);
		int ver = gestalt(1903454573);	// 'qtim'
		qtPresent = true;
		// version keeps the raw gestalt response that the get*Version methods decode.
		version = ver;
		// If the version is too low, close undoes this open's initialize; when another session was
		// already open, only the count drops.
		if (getMajorVersion() < requiredVersionMajor
				|| (getMajorVersion() == requiredVersionMajor && getMinorVersion() < requiredVersionMinor)) {
			/* if our requirements are not met then terminate QuickTime - we 've only just 
			 * initialised it and we should shut it down before bailing 
			 */
			close(); // terminate
			throw new QTException("Version of QuickTime not found");
		}
		// EnterMovies runs only after the version check passes; enterCalled makes terminate call
		// ExitMovies only when this succeeded.
		enterMovies();
		enterCalled = true;
		// kInitVR and kInit3D are bit flags that may be combined; VR is initialized before 3D.
		if ((kInitVR & open) != 0)
			initializeVR();
		if ((kInit3D & open) != 0)
			initialize3D();
	}
	
	/**
	 * Terminates a QuickTime Java (QuickTime) session.
     */
	public static void close() {
		terminate();
	}

	/**
	 * Terminates a QuickTime Java (QuickTime) session.
     */
	public static void terminate() {
		// Only the last terminate tears down; earlier calls just decrement, and with initDone at 0
		// nothing happens.
		if (initDone > 1)	{
			initDone = initDone - 1;
		}
		else if (initDone == 1)	{
			// Task threads and canvas clients are stopped and memory reclaimed before any native
			// object is disposed; the flag is set before taking the lock.
			TaskThread.killAllThreads();
			removeAllCanvases();
			QTUtils.reclaimMemory();

			QTObject.qtIsNOTInitialized = true;
			synchronized (LOCK)	{
				// Teardown order under the lock: registered objects, VR, 3D, ExitMovies, then on
				// Windows the port associations, the hidden frame and QTML itself.
				removeAll();
				terminateVR();
				terminate3D();
				if (enterCalled)	{
					exitMovies();
					enterCalled = false;
				}
				initDone = 0;
				QDGraphics.scratch = null;
				QDGraphics.validScratch = null;
				if (!isCurrentOS(kMacOS))	{
					WinJNINative.DestroyPortAssociations();
					DestroyPortAssociation(wPort);
					if (frame != null) 
					    frame.dispose();
					TerminateQTML();
				}
			}
		}
	}
	
	/* for threading access purposes */
	public static Object terminationLock()	{
		// Other threads can synchronize on this object to keep out of the teardown that terminate
		// does under it.
		return LOCK;
	}
	
	/**
	 * Does nothing unless VR was initialized; the status from TerminateQTVR is ignored.
	 */
	public static void terminateVR() {
		if (vrinitialized) {
			QTUtils.reclaimMemory();
			if (!isCurrentOS(kMacOS))	{
				TerminateQTVR();
			}
			vrinitialized = false;
		}
	}
	
	/**
	 * The result of Q3Exit is ignored.
	 */
	public static void terminate3D() {
		if (threeDInitialised) {
			QTUtils.reclaimMemory();
			Q3Exit();
			threeDInitialised = false;
		}
	}
	
	public static boolean isQD3DAvailable() throws StdQTException {
		int result;
	
		try {
			result = QTSession.gestalt(1902392164);	// 'qd3d'
			// Only a response of exactly 1 counts as available; any gestalt error yields false.
			if (result == 1)
				return true;
		}
		catch (QTException e) {
			return false;
		}
		return false;
	}

	public static boolean isQTVRAvailable() throws StdQTException {
		try {
			int result;
			result = QTSession.gestalt(1903457906);	// 'qtvr'
			// Only bit 0 of the 'qtvr' response is tested; a gestalt error yields false.
			if ((result & 1) == 0)
				return false;
		}
		catch (QTException e) {
			return false;
		}
		return true;
	}
	
	public final static int gestalt(int selector)
	throws StdQTException {
		// The native call fills the single element; a nonzero status throws before it is read.
		int response[] = new int[1];
		StdQTException.checkError(Gestalt(selector, response));
		return response[0];
	}

	public final static void enterMovies()
	throws QTException {
		doVMCheck();
		StdQTException.checkError(EnterMovies());
	}

	public final static void exitMovies() {
		ExitMovies();
	}

	/**
	 * Identifies the version of QuickTime by major version.
	 *
	 */
	 public final static int getMajorVersion() {
		// Takes bits 24-27 of version, e.g. 0x05108000 gives 5.
		return (version & 0xf000000) >> 24;
	}
	
		 /**
	 * Identifies the version of QuickTime by minor version.
	 *
	 */
	public final static int getMinorVersion() {
		// Bits 20-23; for 0x05108000 this is 1.
		return (version & 0xf00000) >> 20;
	}
	
	 /**
	 * Identifies the version of QuickTime by bug fix version.
	 *
	 */
	public final static int getBugFixVersion() {
		// Bits 16-19; for 0x05108000 this is 0.
		return (version & 0xf0000) >> 16;
	}
	
	 /**
	 * Identifies the version of QuickTime by developer version.
	 *
	 */
	public final static int getDeveloperVersion() {
		// Low 16 bits; for 0x05108000 this is 0x8000.
		return (version & 0xffff);
	}
	
	public static int getQTVersion() {
		return version;
	}
	
	public static int getQTMajorVersion() {
		// The unsigned shift keeps the whole top byte, e.g. 0x05108000 gives 5.
		return (version & 0xff000000) >>> 24;
	}

	public static int getQTMinorVersion() {
		// Second byte, e.g. 0x05108000 gives 0x10 (16).
		return (version & 0x00ff0000) >>> 16;
	}
	
	public static void addActiveCanvas(QTCanvas qtc) {
		// A canvas already in the list is not added twice.
		if (canvases.contains(qtc))
			return;
		canvases.addElement(qtc);
	}
	
	public static void removeActiveCanvas(QTCanvas qtc) {
		canvases.removeElement(qtc);
	}
	
	private static void removeAllCanvases()	{
		// The first entry is always taken and then removed, so the loop ends even if removeClient
		// already dropped it; removing an absent element does nothing.
		while (canvases.size() > 0)	{
			QTCanvas qtc = (QTCanvas)canvases.elementAt(0);
			qtc.removeClient();
			removeActiveCanvas(qtc);
		}
	}
	
	
	static boolean isMember(int qtObject) {
		// Waits while removeAll is disposing objects.
		while (lock)
			Thread.yield();

		if (qtObjs == null)
			return false;
		Integer o = new Integer(qtObject);
		return qtObjs.containsKey(o);
	}

	static boolean add(QTObject qto, int qtObject) {
		// Null objects and zero handles are never registered, nor is a handle already present.
		if (qto == null || qtObject == 0)
			return false;
		
		if (qtObjs == null)
			qtObjs = new Hashtable();
		
		if (qtObjs.containsKey(new Integer(qtObject)))
			return false;
		
		String cType = null;
		// Subclass tests come before their base-class fallback, so MovieController and the handle
		// and pointer subtypes get their own disposal type.
		if (qto instanceof Component) {
			if (qto instanceof MovieController)
				cType = movieControllerType;
			else
				cType = componentType;
		}
		else if (qto instanceof QTHandleRef) {
			if (qto instanceof Region)
				cType = regionType;
			else if (qto instanceof Polygon)
				cType = polygonType;
			else if (qto instanceof Pict)
				cType = pictType;
			else if (qto instanceof AtomContainer)
				cType = atomContainerType;
			else if (qto instanceof ColorTable)
				cType = colorTableType;
			else if (qto instanceof PixMap)
				cType = pixMapType;
			else
				cType = qtHandleRefType;
		}
		else if (qto instanceof QTPointerRef)	{
			if (qto instanceof QDGraphics)
				cType = qdGraphicsType;
			else if (qto instanceof CodecNameList)
				cType = codecNameListType;
			else cType = qtPointerRefType;
		}
		else if (qto instanceof DSequence || qto instanceof CSequence) {
			cType = cdSequenceType;
		}
		else if (qto instanceof Movie)
			cType = movieType;
		else if (qto instanceof SpriteWorld)
			cType = spriteWorldType;
		else if (qto instanceof MovieEditState)
			cType = movieEditStateType;
		else if (qto instanceof SPBDevice)
			cType = spbDeviceType;
		else if (qto instanceof TimeBase)
			cType = timeBaseType;
		else if (qto instanceof TrackEditState)
			cType = trackEditStateType;
		else if (qto instanceof UserData)
			cType = userDataType;
		else return false;
		
		// Objects of any other class are not registered; the stored type string selects the native
		// disposal call.
		qtObjs.put(new Integer(qtObject), cType);
		return true;
	}
	
	static boolean remove(int qtObject)	throws QTException {
		Integer o = new Integer(qtObject);
		// Unregistered handles return false without calling native code.
		if (qtObjs != null && qtObjs.containsKey(o))	{
			String cType = (String)qtObjs.get(o);
			try {
				disposeSessionObject(qtObject, cType);
			}
			catch (QTException e) {
				throw e;
			} finally {	
				// The entry is dropped even when disposal throws, and the exception still
				// propagates.
				qtObjs.remove(o);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Disposes of all QuickTime objects still held in the session registry
	 * and clears the registry.
	 */
	private static void removeAll() {
		if (qtObjs == null)
			return;
			
		// The lock flag makes isMember wait until disposal finishes.
		while (lock)
			Thread.yield();
			
		lock = true;
		Enumeration keys = qtObjs.keys();
		// First pass disposes sprite worlds and sequences; entries stay in place, so the
		// enumeration is not modified while it runs.
		while (keys.hasMoreElements())	{
			Integer key = (Integer)keys.nextElement();
			String cType = (String)qtObjs.get(key);
			/* sprite worlds and sequences are disposed of first */
			if (spriteWorldType.equals(cType)) {
				try {
					disposeSessionObject(key.intValue(), spriteWorldType);
				}
				catch (QTException e) {
					// A failed disposal is printed and the pass continues with the next object.
					e.printStackTrace();
				}
			}
			if (cdSequenceType.equals(cType)) {
				try {
					disposeSessionObject(key.intValue(), cdSequenceType);
				}
				catch (QTException e) {
					e.printStackTrace();
				}
			}
		}
		
		/* movies and graphics worlds are collected to be disposed of last */
		Enumeration keys2 = qtObjs.keys();
		// Second pass defers movies and graphics worlds and disposes every other type not handled
		// in the first pass.
		Vector movieKeys = new Vector();
		Vector graphicsKeys = new Vector();
		while (keys2.hasMoreElements())	{
			Integer key = (Integer)keys2.nextElement();
			String cType = (String)qtObjs.get(key);
			if (movieType.equals(cType))
				movieKeys.addElement(key);
			else if (qdGraphicsType.equals(cType))
				graphicsKeys.addElement(key);
			else if (!spriteWorldType.equals(cType) && !cdSequenceType.equals(cType)) {
				try {
					disposeSessionObject(key.intValue(), cType);
				}
				catch (QTException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Movies are disposed after all other objects, and graphics worlds last of all.
		for (Enumeration mKeys = movieKeys.elements(); mKeys.hasMoreElements(); )	{
			Integer key = (Integer)mKeys.nextElement();
			try {
				disposeSessionObject(key.intValue(), movieType);
			}
			catch (QTException e) {
				e.printStackTrace();
			}
		}
		
		for (Enumeration gKeys = graphicsKeys.elements(); gKeys.hasMoreElements(); )	{
			Integer key = (Integer)gKeys.nextElement();
			try {
				disposeSessionObject(key.intValue(), qdGraphicsType);
			}
			catch (QTException e) {
				e.printStackTrace();
			}
		}
		
		// The registry is emptied and dropped; the next add creates a new one.
		qtObjs.clear();

		lock = false;
		qtObjs = null;
		movieKeys.removeAllElements();
		movieKeys = null;
		graphicsKeys.removeAllElements();
		graphicsKeys = null;
	}
	
	private static void disposeSessionObject(int qtObject, String cType)
		throws QTException {

		// rc stays 0 for natives with no status result, so only status-returning disposals can
		// throw; an unknown type does nothing.
		short rc = 0;
		if (atomContainerType.equals(cType))
			rc = QTDisposeAtomContainer(qtObject);
		else if (componentType.equals(cType))		{
            rc = CloseComponent(qtObject);
		}
		else if (cdSequenceType.equals(cType))  {
			rc = CDSequenceEnd(qtObject);
        }
		else if (codecNameListType.equals(cType))
			rc = DisposeCodecNameList(qtObject);
		else if (colorTableType.equals(cType))
			DisposeCTable(qtObject);
		else if (qdGraphicsType.equals(cType))
			DisposeGWorld(qtObject);
		else if (qtHandleRefType.equals(cType))
			DisposeHandle(qtObject);
		else if (movieType.equals(cType))	{
			DisposeMovie(qtObject);
		}
		else if (movieControllerType.equals(cType) || multiMovieControllerType.equals(cType))
			DisposeMovieController (qtObject);
		else if (movieEditStateType.equals(cType))
			rc = DisposeMovieEditState(qtObject);
		else if (pictType.equals(cType))
			KillPicture(qtObject);
		else if (pixMapType.equals(cType))
			DisposeMatte(qtObject);
		else if (qtPointerRefType.equals(cType))
			DisposePtr(qtObject);
		else if (regionType.equals(cType))
			DisposeRgn(qtObject);
		else if (polygonType.equals(cType))
			KillPoly(qtObject);
		else if (spbDeviceType.equals(cType))
			SPBCloseDevice(qtObject);
		else if (spriteWorldType.equals(cType))
			DisposeSpriteWorld(qtObject);
		else if (timeBaseType.equals(cType))
			DisposeTimeBase(qtObject);
		else if (trackEditStateType.equals(cType))
			rc = DisposeTrackEditState(qtObject);
		else if (userDataType.equals(cType))
			rc = DisposeUserData(qtObject);
		QTException.checkError(rc);
 	}
	
	private static boolean doneVMCheck, qtPresent, gestaltDone, vrinitialized;
	private static int initDone;
	private static boolean threeDInitialised;
	private static boolean enterCalled;
	private static int version, osConstant, jVersion;
	/**
	 * Platform bits tested as a mask by isCurrentOS.
	 */
	public static final int kMacOS =		0x01;
	public static final int kWin32 =		0x02;

	// QTSession flags for opening optional resources.
	public static final int kInitVR =		0x01;
	public static final int kInit3D =		0x02;
	
	private static int wPort;
	private static Frame frame;
   	private static final Object LOCK = new Object();
	private static final boolean debug = false;
	private static final boolean addDebug = false, removeDebug = false;
	private static int addCount, removeCount;
	private static Hashtable qtObjs;
	private static Vector canvases = new Vector();
	private static final String atomContainerType = "AtomContainer";
	private static final String componentType = "Component";
	private static final String cdSequenceType = "CDSequence";
	private static final String codecNameListType = "CodecNameList";
	private static final String colorTableType = "ColorTable";
	private static final String qtHandleRefType = "QTHandleRef";
	private static final String movieType = "Movie";
	private static final String movieEditStateType = "MovieEditState";
	private static final String movieControllerType = "MovieController";
	private static final String multiMovieControllerType = "MultiMovieController";
	private static final String pictType = "Pict";
	private static final String pixMapType = "PixMap";
	private static final String qtPointerRefType = "QTPointerRef";
	private static final String qdGraphicsType = "QDGraphics";
	private static final String regionType = "Region";
	private static final String polygonType = "Polygon";
	private static final String spbDeviceType = "SPBDevice";
	private static final String spriteWorldType = "SpriteWorld";
	private static final String timeBaseType = "TimeBase";
	private static final String trackEditStateType = "TrackEditState";
	private static final String userDataType = "UserData";
	/**
	 * Set only while removeAll runs; isMember spins until it clears.
	 */
	private static boolean lock = false;

    private static class PrivelegedAction	{
        void establish() {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    // The property is set inside doPrivileged so the write uses this class's
                    // permissions rather than its callers'.
                    System.setProperty("restrict.package.definition.quicktime", "true");
                    return null; // nothing to return
                }
            });
    	}
	}

	static class SCanv extends Canvas	{
		public void addNotify() {
	        super.addNotify();
			// The window handle is read with the drawing surface locked, and the lock is released
			// before the native call. The Win32 cast fits initialize, which adds this canvas only
			// when not on Mac OS.
			DrawingSurface ds = DrawingSurface.of(this);
			DrawingSurfaceInfo dsi = ds.getDrawingSurfaceInfo();
	    	dsi.lock();
	    	Win32DrawingSurface ws = (Win32DrawingSurface)dsi.getSurface();
	    	int hWnd = ws.getHWnd();
	    	dsi.unlock();
	    	// The port association stored in wPort is destroyed in terminate.
	    	wPort = CreatePortAssociation(hWnd, 0, 258);
		}	
	}

    private native static short InitializeQTML (int init);
    private native static void TerminateQTML ();
    private native static short EnterMovies ();
    private native static void ExitMovies ();
    private native static short Gestalt (int selector, int[] response);
    private native static short QTDisposeAtomContainer (int ac);
    private native static void DisposeCTable (int cTable);
    private native static void DisposeHandle (int ptr);
    private native static void DisposeRgn (int rgn);
    private native static short DisposeCodecNameList (int list);
    private native static void DisposeMatte (int theMatte);
    private native static void DisposePtr (int ptr);
    private native static short DisposeMovieEditState (int state);
    private native static void DisposeTimeBase (int tb);
    private native static short DisposeTrackEditState (int state);
    private native static short DisposeUserData (int userData);
    private native static void DisposeMovieController (int mc);
    private native static void DisposeMovie (int theMovie);
    private native static short CloseComponent (int ci);
    private native static short CDSequenceEnd (int seqID);
    private native static void DisposeSpriteWorld (int world);
    private native static void KillPicture (int thePict);
    private native static void KillPoly (int poly);
    private native static void DisposeGWorld (int offscreenGWorld);
    private native static short SPBCloseDevice (int refNum);
    private native static short InitializeQTVR ();
    private native static short TerminateQTVR ();
    private native static void DestroyPortAssociation (int theGR);
    private native static int CreatePortAssociation (int theWnd, int theBogusPort, int theFlags);
	private native static int Q3Initialize();
	private native static int Q3Exit();
}
