package quicktime;

import quicktime.std.clocks.QTCallBack;
import quicktime.std.movies.media.Media;

/**
 * QuickTime for Java base class.
 * All QuickTime for Java classes that correspond to specific objects
 * in QuickTime extend this class.
 */
public abstract class QTObject {
  private transient int nativeRep; // QT for Java pointer
  private transient Object ref; // Hold on to other Java objects to avoid premature GC'ing
  
  /**
   * The security manager is checked only once, at class load, so installing one later does not
   * enable the construction check.
   */
  private static final boolean doSecurityCheck = System.getSecurityManager() != null;
  static boolean qtIsNOTInitialized = true;
  
  /**
   * return internal QuickTime pointer for a given QTObject.
   */
  public static final int ID(QTObject o) {
    return o == null ? 0 : o.nativeRep;
  }
  
  /**
   * Protected constructor for QTObjects.
   * The object is registered with the current QTSession.
   */
  protected QTObject(int nativeRep) {
    // The check runs before the pointer is stored or registered, so a rejected construction leaves
    // nothing in the session.
    _doSC(); // may throw SecurityException
    this.nativeRep = nativeRep;
    QTSession.add(this, this.nativeRep);
  }
  
  /**
   * Protected constructor for QTObjects.
   * Holds on to hold4me to prevent it from being GCed. The object is
   * only registered with the current QTSession if hold4me is null.
   */
  protected QTObject(int nativeRep, Object hold4me) {
    _doSC();
    this.nativeRep = nativeRep;
    ref = hold4me;
    if (ref == null)	 {
      QTSession.add(this, this.nativeRep);
    }
  }
  
  /**
   * Indirector to nativeRep which is used by subclasses to make sure
   * that the QuickTime pointer hasn't been disposed.
   */
  protected final int _ID() {
    if (qtIsNOTInitialized || nativeRep == 0) {
      throw new QTNullPointerException(getClass().getName()+
				      "QT initialized="+(!qtIsNOTInitialized));
    }
    return nativeRep;
  }
  
  /**
   * Returns if the native pointer is still registered with the QTSession.
   * Subclasses may override.
   */
  protected boolean stillValid() {
    return QTSession.isMember(nativeRep);
  }
  
  /**
   * Catch a finalization callback and take care of the associated QD object.
   * However, if they have been removed from the list of valid objects,
   * just clear the pointer (don't complain).
   */
  protected final void finalize() throws Throwable {
    try
      {
	// The initialized check and disposal both happen under the session's termination lock.
	synchronized(QTSession.terminationLock())
	  {
	    if (QTSession.isInitialized()) {
	      // Objects constructed with a held reference were never added to the session, so the
	      // finalizer leaves their native pointer undisposed.
	      if (nativeRep != 0 && ref == null) {
		if (QTSession.isMember(nativeRep)) {
					_dispose();
					QTSession.remove(nativeRep);
				} else {
		  _dispose();
				}
	      }
	    }
	  }
      }
      finally
         {
      	// This runs even if disposal throws, so any later _ID() call on this object throws instead
      	// of returning a stale pointer.
      	nativeRep = 0;
      	super.finalize();
    	}
     }
  
  /**
   * Delegate to dispose the native pointer. Called from the finalizer
   * when the pointer is non-zero and no object is held.
   * Subclasses override to release native resources.
   */
  protected void _dispose() throws QTException {
    // do nothing
  }
  
  /**
   * Equal if the QuickTime pointers are the same.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || !(obj instanceof QTObject))
      return false;
    // A null argument maps to 0, so two wrappers of the same pointer compare equal.
    if (nativeRep != ID((QTObject)obj))
      return false;
    return true;
  }
  
  /**
   * Returns a string to indicate the object and the QuickTime
   * pointer.
   */
  public String toString() {
    return 
      getClass().getName()+"@"+Integer.toHexString(nativeRep);
  }
  
  /* Don't allow construction of custom QTObjects while a security
   *    manager is installed.
   *    We do allow construction of our "friend" classes.
   */
  private final void _doSC() {
    if (doSecurityCheck) {
      if (this instanceof QTCallBack) return;
      if (this instanceof Media) return;
      if (getClass().getName().startsWith("quicktime.")) return;
      throw new SecurityException(getClass().getName()+
				  " cannot be constructed with current Security settings");
    }
  }
}
