package quicktime.std.movies;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.Dispatcher;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.ColorTable;
import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.qd.SetGWorld;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.comp.Component;
import quicktime.util.QTUtils;
import quicktime.util.StringHandle;

/**
 * The MovieController class allows an application to perform basic movie edit operations, 
 * set a movie's playback position, play a movie, and other functions. It is interchangeable 
 * with standalone movie controller components, and often interacts with them.
 */            
public class MovieController extends Component implements QuickTimeLib
{
  /**
   * Native methods are linked explicitly only on Windows; on every other OS this block links
   * nothing.
   */
  static
  {
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(MovieController.class); 
  }

  /**
   * Read once per class load. idle, draw and click switch the current graphics world only when
   * this is true.
   */
  private static final boolean isMacOS = QTSession.isCurrentOS(QTSession.kMacOS);
  private Movie movieRef;
  private Dispatcher actionFilterProc;
  private int cWidth, cHeight;
  /**
   * These one-element arrays are out-parameters for GetGWorld. One pair is shared by idle, draw
   * and click, and is only touched inside synchronized (Movie.LOCK), so calls made under the lock
   * cannot overwrite each other's saved port.
   */
  private int[] savedPort = new int[1];
  private int[] savedDevice = new int[1];
  
  /**
   * Create a new MovieController for the specified movie. QDGraphics are associated with the 
   * MovieController when you set the movie.
   * @param m the movie
   * @throws QTException if startup error occurs
   */            
  public MovieController(Movie m) throws QTException {
    // Flags of 0 means only the bit that allocate always adds is set.
    this(m, 0);
  }
  
  /**
   * Create a new MovieController for the specified movie and style flags. QDGraphics are 
   * associated with the MovieController when you set the movie.
   * @param m the movie
   * @param flags see MovieController types
   * @throws QTException if startup error occurs
   */            
  public MovieController(Movie m, int flags) throws QTException {
    // The native controller is created before the superclass constructor runs, because Component
    // needs its ID up front. movieRef and the size fields can only be set afterwards.
    super(allocate(m, flags), null);
    movieRef = m;
    // Must follow super(...), since it queries the controller through _ID().
    initControllerSize();
  }
  
  /**
   * Create a new MovieController containing the specified movie.
   * @param type 'play','play','linr','cust'
   * @param m the movie
   * @param gw the QDGraphics for the MovieController
   * @param loc the location of the MovieController in the QDGraphics
   * @throws QTException if startup error occurs
   */            
  public MovieController(int type, Movie m, QDGraphics gw, QDPoint loc) throws QTException{
    // 1886151033 is the 'play' component type
    super(1886151033, type);
    int err = 0;
    // A null QDGraphics is rejected with error -50 before any native call, so no attached
    // controller is created.
    if (gw == null) throw new StdQTException(-50);
    synchronized (Movie.LOCK) {
    	// The native result is captured under the lock and checked after the lock is released.
    	err = MCNewAttachedController(_ID(), QTObject.ID(m), QTObject.ID(gw), loc.getPoint());
    }
    StdQTException.checkError(err);
    movieRef = m;
    initControllerSize();
  }
  
  /**
   * Builds the native controller for the movie's current bounds and returns its ID. Called only
   * from the constructor's super(...) argument, so it must not touch instance state.
   */
  private static int allocate(Movie m, int flags)
      throws StdQTException, QDException {
    QDRect r = m.getBounds();
    int[] controller = new int[1];
    // The scratch graphics world is made current while the controller is created. It is restored
    // before the error check, so a failure still leaves the previous world current.
    SetGWorld sg = new SetGWorld(QDGraphics.scratch);
    synchronized (Movie.LOCK) {
    	// Bit 1 is always added to the caller's flags, so passing 0 still sets it.
    	controller[0] = NewMovieController(QTObject.ID(m), r.getRect(), flags | 
                                1);
    }
    sg.reset();
    // The error is read from GetMoviesError rather than from the returned ID.
    StdQTException.checkError(GetMoviesError());
    return controller[0];
  }
  
  /**
   * Returns a new movie using the passed in int.
   * @param id the movie ID
   * @param owner the owner of the new movie
   */  
  protected static Object mm(int id, Object owner) {
    // Wraps an existing movie ID with the given owner.
    return new Movie(id, owner);
  }
  
  private static native int MCNewAttachedController(int mc, int theMovie,
                                                    int theControllerWindow,
                                                    int where);
                                                    
  /**
   * Computes how much the controller adds to the movie's bounds. It runs only from the
   * constructors, so later calls to setMovie, setBounds or position do not change cWidth or
   * cHeight.
   */
  private void initControllerSize() throws StdQTException {
    QDRect mb = getMovie().getBounds();
    QDRect ub = getBounds();
    // Example: a 320x240 movie inside controller bounds of 320x256 gives cWidth 0 and cHeight 16.
    cWidth = ub.getWidth() - mb.getWidth();
    cHeight = ub.getHeight() - mb.getHeight();
  }
  
  /**
   * Return the size the MovieController adds to the bounds of its movie.
   * @return the width, height
   */            
  public final Dimension getRequiredSize() {
    // Returns the values cached at construction, not a fresh measurement.
    return new Dimension(cWidth, cHeight);
  }
  
    // idle
  /**
   * Gives idle time to a MovieController.
   * @throws QTException if protocol fails
   */            
  public final void idle() throws QTException {
    int err = 0;
    synchronized (Movie.LOCK) {
      // On Mac OS the controller's own port is made current for MCIdle, and the caller's port and
      // device are restored afterwards.
      if (isMacOS) {
        GetGWorld(savedPort, savedDevice);
        SetGWorld(MCGetControllerPort(_ID()), 0);
      }
      err = MCIdle(_ID());
      // If GetGWorld reported -1 as the port, nothing is restored.
      if (isMacOS && savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
    }
    // The MCIdle result is used only for its sign. On a negative result, the error reported is the
    // one from GetMoviesError, not err itself.
    if (err < 0) StdQTException.checkError(GetMoviesError());
  }
  
  private static native short GetMoviesError();
  
  private static native int MCIdle(int movieController);
  
    // action filter
  /**
   * Sets a function to intercept and respond to MovieController events.
   * @param actionFilter the action filter handler
   * @throws StdQTException if the filter method fails
   */            
  public final void setActionFilter(final ActionFilter actionFilter)
                                                             throws StdQTException {
    // The default passes false as the dispatcher mask.
    setActionFilter(actionFilter, false);
  }
  
  /**
   * Sets a function to intercept and respond to MovieController events.
   * @param f the ActionFilter
   * @param mask the flag passed on to the dispatcher
   * @throws StdQTException if the filter method fails
   */            
  public final void setActionFilter(final ActionFilter f, boolean mask) 
                                                             throws StdQTException {
    // A null filter means removal, not an error.
    if (f == null) {
      removeActionFilter();
      return;
    }
    // Any existing filter's closure is cleaned up first, so at most one Dispatcher is held by this
    // controller.
    if (actionFilterProc != null) removeActionFilter();
    // The Dispatcher is kept in a field so it stays reachable while the native side can call it.
    actionFilterProc = Dispatcher.make(this, f, mask);
    // The refCon is always 0. Per-call context comes through the Dispatcher, not the refCon.
    StdQTException.checkError(MCSetActionFilterWithRefCon(_ID(),
                                                          actionFilterProc.ID(),
                                                          0));
  }
  
  private static native int MCSetActionFilterWithRefCon(int mc, int proc,
                                                        int refCon);
  /**
   * Removes the action filter.
   * @throws StdQTException if the filter method fails
   */            
  public final void removeActionFilter() throws StdQTException {
    // Safe to call when no filter is installed. The controller is still told to drop its filter by
    // passing proc 0.
    if (actionFilterProc != null) actionFilterProc.cleanupMethodClosure();
    actionFilterProc = null;
    StdQTException.checkError(MCSetActionFilterWithRefCon(_ID(), 0, 0));
  }
  
    // set and get movie
  /**
   * Sets the movie that the movie controller manipulates.
   * @param movie the movie
   * @param gw the QDGraphics for the movie controller, may be null only if movie is null
   * @param loc the location of the movie controller
   * @throws StdQTException if protocol fails
   */            
  public void setMovie(Movie movie, QDGraphics gw, QDPoint loc) throws StdQTException {
    // A null QDGraphics is allowed only together with a null movie. Otherwise the call fails with
    // error -50 and the current movie is left attached.
    if((movie != null) && (gw == null)) {
        throw new StdQTException(-50);
    }
    // The current movie is removed before the new one is set. If MCSetMovie then fails, the
    // controller is left without a movie while movieRef still names the old one.
    StdQTException.checkError(MCRemoveMovie(_ID()));
    StdQTException.checkError(MCSetMovie(_ID(), QTObject.ID(movie), QTObject.ID(gw), loc.getPoint()));
    
    // movieRef is updated only after both native calls succeed.
    this.movieRef = movie;
  }
  
  private static native int MCSetMovie(int movieController, int theMovie,
                                      int theWindow, int where);
  
  /**
   * Returns the movie controlled by the movie controller.
   * @return movie the movie
   * @throws StdQTException if protocol fails
   */             
  public final Movie getMovie() throws StdQTException {
    int[] movie = new int[1];
    int moviesErr;
    synchronized (Movie.LOCK) {
    	// The movie is read back from the controller at index 0, not taken from movieRef, so it
    	// reflects any change made on the native side.
    	movie[0] = MCGetIndMovie(_ID(), (short)0);
    	// The error is read inside the same lock, so another thread's call cannot replace it
    	// before it is checked.
    	moviesErr = GetMoviesError();
    }
    StdQTException.checkError(moviesErr);
    // A new wrapper is built on every call, owned by this controller.
    return new Movie(movie[0], this);
  }
  
  private static native int MCGetIndMovie(int mc, short index);
  
  /**
   * Remove the movie from the movie controller.
   * @throws StdQTException if protocol fails
   */      
  public void removeMovie() throws StdQTException {
    // movieRef is cleared only if the native removal succeeds.
    StdQTException.checkError(MCRemoveMovie(_ID()));
    movieRef = null;
  }
  
  private static native int MCRemoveMovie(int movieController);
  
    // draw
  /**
   * Draw the movie controller in the controller's port.
   * @throws StdQTException if protocol fails
   */            
  public final void draw() throws StdQTException {
    int err = 0;
    synchronized (Movie.LOCK) {
      // The port is fetched inside the lock so the draw and the port switch use the same port.
      int port = MCGetControllerPort(_ID());
      if (isMacOS) {
          GetGWorld(savedPort, savedDevice);
          SetGWorld(port, 0);
      }
      err = MCDraw(_ID(), port);
      // Restores the caller's graphics world, except when the saved port is -1.
      if (isMacOS && savedPort[0] != -1) SetGWorld(savedPort[0], savedDevice[0]);
    }
    StdQTException.checkError(err);
  }
  
  private static native int MCGetControllerPort(int movieController);
  
  private static native int MCDraw(int movieController, int port);
  
  private static native void GetGWorld(int[] port, int[] device);
  
  private static native void SetGWorld(int port, int device);
  
    // click
  /**
   * Respond to a mouse click that occurring inside the movie controller.
   * @param point the mouse location 
   * @param modifiers flags constants, see QTEvent.constraint
   * @return true if the controller handled the click
   * @throws StdQTException if protocol fails
   */            
  public final boolean click(QDPoint point, int modifiers) 
                                                       throws StdQTException {
    int click = 0;
    synchronized (Movie.LOCK) {
      int port = MCGetControllerPort(_ID());
      if (isMacOS) {
          GetGWorld(savedPort, savedDevice);
          SetGWorld(port, 0);
      }
      // TickCount supplies the event time. The Java modifier flags are converted to the native
      // form before the call.
      click = MCClick(_ID(), port, point.getPoint(), TickCount(),
                                             QTUtils.convertEventModifier(modifiers));
      if (isMacOS && savedPort[0] != -1)
        SetGWorld(savedPort[0], savedDevice[0]);
    }
    StdQTException.checkError(click);
    // The click counts as handled only when the result is exactly 1. Any other non-error value
    // yields false.
    if (click != 1) return false;
    else return true;
  }
  
  private static native int MCClick(int movieController, int movie,
                                    int point, int time, int modifiers);
  
  private static native int TickCount();
  
    // key
  /**
   * Perform an action corresponding to the specified key.
   * @param chr the key code
   * @param modifiers flags constants, see QTEvent.constraint
   * @return true if the controller handled the key
   * @throws StdQTException if protocol fails
   */            
  public final boolean key(int chr, int modifiers) 
                                                      throws StdQTException {
    int[] handled = new int[1];
    synchronized (Movie.LOCK) {
    	// The key code is converted and then narrowed to a byte, so only its low 8 bits reach
    	// MCKey.
    	handled[0] = MCKey(_ID(), (byte)QTUtils.convertKeyValue(chr), 
                              QTUtils.convertEventModifier(modifiers));
    }
    StdQTException.checkError(GetMoviesError());
    // The key counts as handled only when the result is exactly 1.
    if (handled[0] != 1) return false;
    else return true;
  }
  
  private static native int MCKey(int movieController, byte key,
                                  int modifiers);
  
    // stdAction
  private final boolean doAction(short action,
                                int[] params) 
                                               throws StdQTException {
    // Each doAction overload differs only in the parameter type, which picks the matching native
    // MCDoAction signature. The type must match what the action expects: byte for on/off flags,
    // short for short values, int for fixed-point values and object IDs, and arrays for values the
    // action writes back. A result that passes checkError is returned as true when nonzero and
    // false when zero.
    int err = 0;
    synchronized (Movie.LOCK) {
    	err = MCDoAction(_ID(), action, params);
    }
    StdQTException.checkError(err);
    if (err == 0) return false;
    else return true;
  }
  
  private static native int MCDoAction(int movieController,
                                       short actionString, int[] params);
                                       
  private final boolean doAction(short action, int param) 
                                                         throws StdQTException {
    int err = 0;
    synchronized (Movie.LOCK) {
    	err = MCDoAction(_ID(), action, param);
    }
    StdQTException.checkError(err);
    if (err == 0) return false;
    else return true;
  }
  
  private static native int MCDoAction(int movieController,
                                       short actionString, int param);
  
  private final boolean doAction(short action, short[] params) 
                                                         throws StdQTException {
    int err = 0;
    synchronized (Movie.LOCK) {
      err = MCDoAction(_ID(), action, params);
    }
    StdQTException.checkError(err);
    if (err == 0) return false;
    else return true;
  }
  
  private static native int MCDoAction(int movieController,
                                       short actionString, short[] params);
  
  private final boolean doAction(short action, short param) 
                                                           throws StdQTException {
    int err = 0;
    synchronized (Movie.LOCK) {
    	err = MCDoAction(_ID(), action, param);
    }
    StdQTException.checkError(err);
    if (err == 0) return false;
    else return true;
  }
  
  private static native int MCDoAction(int movieController,
                                       short actionString, short param);
  
  private final boolean doAction(short action, byte param) 
                                                          throws StdQTException {
    int err = 0;
    synchronized (Movie.LOCK) {
    	err = MCDoAction(_ID(), action, param);
    }
    StdQTException.checkError(err);
    if (err == 0) return false;
    else return true;
  }
  
  private static native int MCDoAction(int movieController,
                                       short actionString, byte param);
  
  private final boolean doAction(short action, byte[] params) 
                                                           throws StdQTException {
    int err = 0;
    synchronized (Movie.LOCK) {
    	err = MCDoAction(_ID(), action, params);
    }
    StdQTException.checkError(err);
    if (err == 0) return false;
    else return true;
  }
  
  private static native int MCDoAction(int movieController,
                                       short actionString, byte[] params);
  
    // actions
  /**
   * Activate the movie, calls Movie.activate().
   * @throws StdQTException if protocol fails
   */            
  public final void activate() throws StdQTException {
    // Action numbers are passed as short. The int overload is used with a dummy 0 when the action
    // takes no argument.
    doAction((short)3, 0);
  }
  
  /**
   * Deactivate the movie, calls Movie.deactivate().
   * @throws StdQTException if protocol fails
   */              
  public final void deactivate() throws StdQTException {
    doAction((short)4, 0);
  }
  
  /**
   * Play the movie at the specified rate, calls Movie.start().
   * @param rate the rate at which to play (e.g., 1.0, 2.5, or -1.0)
   * @throws StdQTException if protocol fails
   */            
  public final void play(float rate) throws StdQTException {
    // The float rate is converted to the fixed-point int that the action reads. The short overload
    // would pass the wrong width.
    doAction((short)8, QTUtils.X2Fix(rate));
  }
  
  /**
   * Set the playback position to a specified time.
   * @param where the time to which to jump
   * @throws StdQTException if protocol fails
   */            
  public final void goToTime(TimeRecord where) throws StdQTException {
    doAction((short)12, QTObject.ID(where));
  }
  
  /**
   * Set the movie's volume, 0.0 for silence and 1.0 for maximum volume.
   * @param volume the volume to which to set the movie
   * @throws StdQTException if protocol fails
   */            
  public final void setVolume(float volume) throws StdQTException {
    // The volume goes through the short overload because X2ShortFix yields a short.
    doAction((short)14, QTUtils.X2ShortFix(volume));
  }
  
  /**
   * Get the movie's volume.
   * @return volume the current volume of the movie; 1.0 is maximum volume
   * @throws StdQTException if protocol fails
   */            
  public final float getVolume() throws StdQTException {
    short[] volume = new short[1];
    // A one-element short array serves as the out-parameter for the current volume.
    doAction((short)15, volume);
    return QTUtils.ShortFix2X(volume[0]);
  }
  
  /**
   * Move the movie forward or backward by a number of frames.
   * @param n the number of frames by which to step the movie; negative values reverse the step direction
   * @throws StdQTException if protocol fails
   */            
  public final void step(int n) throws StdQTException {
    // The cast keeps only the low 16 bits of n. For example, 70000 becomes 4464, and 40000 becomes
    // -25536, which reverses the direction.
    doAction((short)18, (short)n);
  }
  
  /**
   * Set whether the movie loops.
   * @param looping true to loop the movie; false otherwise
   * @throws StdQTException if protocol fails
   */          
  public final void setLooping(boolean looping) 
                                              throws StdQTException {
    // Booleans are sent as a single byte, 1 or 0.
    doAction((short)21, (byte)(looping ? 1:0));
  }
  
  /**
   * Gets the looping state of the movie.
   * @return true if movie will loop; false otherwise
   * @throws StdQTException if protocol fails
   */             
  public final boolean getLooping() throws StdQTException {
    byte[] lp = new byte[1];
    doAction((short)22, lp);
    // Only a byte of exactly 1 reads as true. Any other value reads as false.
    if (lp[0] != 1) return false;
    else return true;
  }
  
  /**
   * Set whether the movie will loop in both forward and backward directions.
   * @param isLooping true to loop this movie back and forth
   * @throws StdQTException if protocol fails
   */             
  public final void setLoopIsPalindrome(boolean isLooping)
                                                            throws StdQTException {
    doAction((short)23, (byte)(isLooping ? 1:0));
  }
  
  /**
   * Get whether the movie will loop in both forward and backward directions.
   * @return true if the movie will loop in both forward and backward directions
   * @throws StdQTException if protocol fails
   */    
  public final boolean getLoopIsPalindrome() 
                                                        throws StdQTException {
    byte[] lp = new byte[1];
    doAction((short)24, lp);
    if (lp[0] != 1) return false;
    else return true;
  }
  
  /**
   * Sets the grow box boundaries for resize operations.
   * @param bounds the size of the bounding rect
   * @throws StdQTException if protocol fails
   */    
  public final void setGrowBoxBounds(QDRect bounds) 
                                                        throws StdQTException {
    // The rect is passed in its byte form.
    doAction((short)25, bounds.getRect());
  }
  
  /**
   * Tells the movie controller that its size has changed.
   * @throws StdQTException if protocol fails
   */                                             
  public final void controllerSizeChanged()
                 throws StdQTException {
    doAction((short)26, 0);
  }
  
  /**
   * Sets the time of the beginning of the movie selection.
   * @param selectionBegin the selection start time
   * @throws StdQTException if protocol fails
   */    
  public final void setSelectionBegin(TimeRecord selectionBegin)
                                                             throws StdQTException {
    doAction((short)29, QTObject.ID(selectionBegin));
  }
  
  /**
   * Sets the duration of the movie selection.
   * @param selectionDuration the selection duration
   * @throws StdQTException if protocol fails
   */    
  public final void setSelectionDuration(TimeRecord selectionDuration)
                                                                 throws StdQTException {
    doAction((short)30, QTObject.ID(selectionDuration));
  }
  
  /**
   * Enables or disables keystrokes that control the movie controller.
   * @param enable true to enable keystrokes that control the movie; false to disable keystrokes
   * @throws StdQTException if protocol fails
   */    
  public final void setKeysEnabled(boolean enable) 
                                                       throws StdQTException {
    doAction((short)32, (byte)(enable ? 1:0));
  }
  
  /**
   * Get whether keystrokes that control the movie controller are enabled.
   * @return true if keystrokes are enabled, otherwise false
   * @throws StdQTException if protocol fails
   */    
  public final boolean getKeysEnabled() 
                                                      throws StdQTException {
    byte []enable = new byte[1];
    doAction((short)33, enable);
    if (enable[0] != 1) return false;
    else return true;
  }
  
  /**
   * Enables or disables selection playback.
   * @param enable true to enable selection playback; false to disable selection playback
   * @throws StdQTException if protocol fails
   */    
  
  public final void setPlaySelection(boolean enable) 
                                                         throws StdQTException {
    doAction((short)34, (byte)(enable ? 1:0));
  }
  
  /**
   * Get whether selection playback is enabled.
   * @return true if selection playback is enabled, otherwise false
   * @throws StdQTException if protocol fails
   */      
  public final boolean getPlaySelection() 
                                                      throws StdQTException {
    byte []play = new byte[1];
    doAction((short)35, play);
    if (play[0] != 1) return false;
    else return true;
  }
  
  /**
   * Enables or disables the badge, an icon that the user can click to perform playback tasks.
   * @param enable true to enable the badge; false to disable the badge
   * @throws StdQTException if protocol fails
   */  
  public final void setUseBadge(boolean enable) 
                                                    throws StdQTException {
    doAction((short)36, (byte)(enable ? 1:0));
  }
  
  /**
   * Get whether the badge is enabled.
   * @return true if the badge is enabled, otherwise false
   * @throws StdQTException if protocol fails
   */           
  public final boolean getUseBadge() 
                                                      throws StdQTException {
    byte[] badge = new byte[1];
    doAction((short)37, badge);
    if (badge[0] != 1) return false;
    else return true;
  }
  
  /**
   * Set the movie controller flags.
   * @param flags the flag constants, see MovieController types
   * @throws StdQTException if protocol fails
   */           
  public final void setFlags(int flags) throws StdQTException {
    // Flags travel as a full int, so every bit is kept.
    doAction((short)38, flags);
  }
  
  /**
   * Get the movie controller flags.
   * @return flags the flag constants, see MovieController types
   * @throws StdQTException if protocol fails
   */               
  public final int getFlags() throws StdQTException {
    int []flags = new int[1];
    // The action writes the flags into the one-element array.
    doAction((short)39, flags);
    return flags[0];
  }
  
  /**
   * Sets whether the movie plays every frame.
   * @param play true to play every frame; false otherwise
   * @throws StdQTException if protocol fails
   */              
  public final void setPlayEveryFrame(boolean play)
                                                     throws StdQTException {
    doAction((short)40, (byte)(play ? 1:0));
  }
  
  /**
   * Get whether the movie plays every frame.
   * @return true if the movie plays every frame
   * @throws StdQTException if protocol fails
   */              
  public final boolean getPlayEveryFrame() 
                                                       throws StdQTException {
    byte []frame = new byte[1];
    doAction((short)41, frame);
    if (frame[0] != 1) return false;
    else return true;
  }
  
  /**
   * Get the movie's current playback rate. 
   * @return rate, the current playback rate; a rate of 1.0 indicates normal playback speed; 
   * a rate of 0.0 indicates the movie is stopped
   * @throws StdQTException if protocol fails
   */                  
  public final float getPlayRate() 
                                                      throws StdQTException {
    int []rate = new int[1];
    doAction((short)42, rate);
    // The rate comes back as fixed point and is converted to float. A result of 0.0 means the
    // movie is stopped.
    return QTUtils.Fix2X(rate[0]);
  }
  
  /**
   * Suspend the movie controller.
   * <br>The movie controller will not respond until you call MovieController.resume.
   * @throws StdQTException if protocol fails
   */                 
  public final void suspend() throws StdQTException {
    doAction((short)46, 0);
  }
  
  /**
   * Resume a suspended movie controller.
   * @throws StdQTException if protocol fails
   */                   
  public final void resume() throws StdQTException {
    doAction((short)47, 0);
  }
  
  /**
   * Enable or disable keystrokes that control the movie controller.
   * @param enable true to enable keystrokes that control the movie; false to disable keystrokes
   * @throws StdQTException if protocol fails
   */                     
  public final void setControllerKeysEnabled(boolean enable) 
                                                                 throws StdQTException {
    doAction((short)48, (byte)(enable ? 1:0));
  }
  
  /**
   * Gets the location and size of the movie controller slider bar.
   * @return r the location and size of the slider bar in local coordinates
   * @throws StdQTException if protocol fails
   */           
  public final QDRect getTimeSliderRect() 
                                                         throws StdQTException {
    QDRect r = new QDRect();
    // The new rect's getRect() array is handed to the action as its output buffer. The same QDRect
    // is then returned.
    doAction((short)49, r.getRect());
    return r;
  }
  
/**
 * Returns whether dragging in the movie is enabled.
 * @return true if dragging is enabled, false otherwise
 * @throws StdQTException if protocol fails
 */
  public final boolean getDragEnabled() 
                                         throws StdQTException {
    int []d = new int[1];
    doAction((short)51, d);
    if (d[0] != 1) return false;
    else return true;
  }
  
/**
 * Sets whether dragging in the movie is enabled.
 * @param d true to enable dragging; false to disable dragging
 * @throws StdQTException if protocol fails
 */ 
  public final void setDragEnabled(boolean d) 
                                               throws StdQTException {
    doAction((short)52, (byte)(d ? 1:0));
  }
  
/**
 * Gets the time that marks the beginning of the movie selection.
 * @return selectionBegin the beginning of the movie selection
 * @throws QTException if protocol fails
 */
  public final TimeRecord getSelectionBegin() 
                                                              throws QTException {
    TimeRecord selectionBegin = new TimeRecord();
    // The new TimeRecord is passed by ID for the action to fill, then returned.
    doAction((short)53, QTObject.ID(selectionBegin));
    return selectionBegin;
  }
  
/**
 * Gets the duration of the movie selection.
 * @return selectionDuration the duration of the movie selection
 * @throws QTException if protocol fails
 */            
  public final TimeRecord getSelectionDuration()
                                                                 throws QTException {
    TimeRecord selectionDuration = new TimeRecord();
    doAction((short)54, QTObject.ID(selectionDuration));
    return selectionDuration;
  }
  
/**
 * Prerolls the movie and plays it at the specified rate.
 * @param rate the rate at which to play
 * @throws StdQTException if protocol fails
 */  
  public final void prerollAndPlay(float rate) 
                                                   throws StdQTException {
    doAction((short)55, QTUtils.X2Fix(rate));
  }
  
/**
 * Gets cursor setting enabled.
 * @return Whether cursor setting is enabled
 * @throws StdQTException if protocol fails  
 */           
  public final boolean getCursorSettingEnabled() 
                                                        throws StdQTException {
    int []d = new int[1];
    doAction((short)56, d);
    if (d[0] != 1) return false;
     else return true;
  }
  
/**
 * Sets cursor setting enable.
 * @param d true to enable cursor setting, false to disable
 * @throws StdQTException if protocol fails
 */        
  public final void setCursorSettingEnabled(boolean d)
                                                       throws StdQTException {
    doAction((short)57, (byte)(d ? 1:0));
  }
  
/**
 * Sets custom color table.
 * @param table the ColorTable
 * @throws StdQTException if protocol fails 
 */             
  public final void setColorTable(ColorTable table)
                                                       throws StdQTException {
    doAction((short)58, QTObject.ID(table));
  }
  
/**
 * Responds to a mouse click on the badge manually.
 * @param invertState true to invert the badge state
 * @throws StdQTException if protocol fails
 */             
  public final void badgeClick(boolean invertState)
                                                      throws StdQTException {
    doAction((short)44, (byte)(invertState ? 1:0));
  }
  
/**
 * Marks the movie as changed.
 * @throws StdQTException if protocol fails
 */          
  public final void movieEdited()  throws StdQTException {
    doAction((short)50, 0);
  }
  
/**
 * Forces an update of the time table.
 * @throws StdQTException if protocol fails
 */          
  public final void forceTimeTableUpdate()  throws StdQTException {
    doAction((short)61, 0);
  }
  
/**
 * Mimic the action caused by clicking on a link in a movie.
 * @param movieHREF the link to go to, can be a filesystem URL or http url
 * @throws IOException if the link is not accessible
 * @throws QTException if protocol fails 
 */             
  public final void linkToURL(URL movieHREF)
                                             throws IOException, QTException {
    // before accessing this url, check to see if we have appropriate security!
    if ("file".equals(movieHREF.getProtocol())) {
      SecurityManager security = System.getSecurityManager();
      if (security != null) {
        try {
          // The path checked is host followed by file. For an ordinary local file URL the host is
          // empty, so just the path is checked.
          String fullPath = new StringBuffer(String.valueOf(movieHREF.getHost())).append(movieHREF.getFile()).toString();
          // Read and write permission are both required before the controller is allowed to follow
          // a file link.
          security.checkRead(fullPath);
          security.checkWrite(fullPath);
        }
        catch (SecurityException e) {
          // A denied security check surfaces as an IOException, not a SecurityException.
          throw new IOException("Security Exception:Not allowed access to file:" + movieHREF.getHost() + movieHREF.getFile());
        }
      }
    }
    // Non-file URLs get no security check here. The whole URL string is passed to the action as a
    // string handle.
    doAction((short)59, QTObject.ID(
                                     new StringHandle(movieHREF.toString(),
                                                      1)));
  }
  
    // stdAction block
  /**
 * Tests whether a point is over a movie controller slider bar.
 * @param point the point to test, specify the location in local coordinates
 * @return true if point lies within the boundaries of the slider  
 * @throws StdQTException if protocol fails
 */
  public final boolean clickAndHoldPoint(QDPoint point)
                                                          throws StdQTException {
    // The boolean result comes straight from doAction: true for a nonzero result.
    return doAction((short)67, point.getPoint());
  }
  
/**
 * Sets a MovieController attached or detached.
 * <br>By default, a new MovieController is attached to any QDGraphics in which it is drawn. 
 * <br>Detaching a MovieController ensures that it is not drawn unless specifically required.
 * @param attached attached true to attach controller, false to detach
 * @throws QTException if protocol fails
 */            
  public final void setAttached(boolean attached) throws QTException {
    // The controller's port is made current around the native call and restored before the error
    // check. This call is made without Movie.LOCK.
    SetGWorld sg = new SetGWorld(getPort());
    int err = MCSetControllerAttached(_ID(), (byte)(attached ? 1:0));
    sg.reset();
    StdQTException.checkError(err);
  }
  
/**
 * Returns whether a MovieController is attached.
 * @throws StdQTException if protocol fails 
 * @return  flag if a MovieController is attached
 */             
  public final boolean isAttached() 
                                                        throws StdQTException {
    int[] err = new int[1];
    synchronized (Movie.LOCK) {
      err[0] = MCIsControllerAttached(_ID());
    }
    // Only a negative result is treated as an error.
    if (err[0] < 0) StdQTException.checkError(err[0]);
    // A non-negative result reads as attached only when it is exactly 1.
    if (err[0] != 1) return false;
    else return true;
  }
  
/**
 * Sets the bounds rect of the MovieController.
 * @param bounds a rect containing controller bounds
 * @throws StdQTException if protocol fails 
 */  
  public final void setBounds( QDRect bounds) throws StdQTException
  {
  	synchronized (Movie.LOCK) {
  		StdQTException.checkError(MCSetControllerBoundsRect(_ID(),bounds.getRect()));
  	}
  }

/**
 * Get the current bounds rect of the MovieController.
 * @return a rect containing controller bounds
 * @throws StdQTException if protocol fails 
 */   
  public final QDRect getBounds() throws StdQTException{
  	QDRect b = new QDRect();
  	StdQTException.checkError(MCGetControllerBoundsRect(_ID(),b.getRect()));
  	return b;
  }

/**
 * Sets the Graphics Port where the MovieController will be attached.
 * @param gw the QDGraphics where the MovieController will be attached
 * @throws StdQTException if protocol fails   
 */ 
  public final void setPort(QDGraphics gw) 
                                                        throws StdQTException {
    if (gw == null) throw new StdQTException(-50);
    StdQTException.checkError(MCSetControllerPort(_ID(), QTObject.ID(gw)));
  }
  
/**
 * Gets the Graphics Port where the MovieController is attached.
 * @return win the QD Graphics Port where the controller is attached
 * @throws StdQTException if protocol fails
 */ 
  public final QDGraphics getPort() 
                                                        throws StdQTException {
   // Builds the QDGraphics from this controller rather than from any stored field.
   return QDGraphics.fromMovieController(this);
  }
  
/**
 * Sets MovieController visible.
 * @param visible true to set controller visible
 * @throws StdQTException if protocol fails   
 */             
  public final void setVisible(boolean visible)
                                                  throws StdQTException {
    StdQTException.checkError(MCSetVisible(_ID(), (byte)(visible ? 1:0)));
  }
  
/**
 * Returns whether a MovieController is visible.
 * @return flag if a MovieController is visible
 * @throws StdQTException if protocol fails  
 */    
  public final boolean getVisible() 
                                                       throws StdQTException {
    int[] visible = new int[1];
    synchronized (Movie.LOCK) {
      visible[0] = MCGetVisible(_ID());
    }
    StdQTException.checkError(GetMoviesError());
    if (visible[0] != 1) return false;
    else return true;
  }
  
/**
 * Returns MovieController bounds region in global coordinate system.
 * @return In global coordinates, returns the region occupied by the specified movie controller  
 * @throws QTException if startup fails
 */                                                       
  public final Region getBoundsRgn() throws QTException {
    return Region.fromMovieControllerBounds( this);
  }
  
/**
 * Returns MovieController window region in global coordinate system.
 * @param port the QDPort the controller is drawn on
 * @return In global coordinates, returns the region occupied by the specified movie controller  
 * @throws QTException if startup fails
 */    
  public final Region getWindowRgn( QDGraphics port) throws QTException {
    return Region.fromMovieControllerWindow( this, port);
  }
  
/**
 * Informs the movie controller that its movie has changed.
 * @throws StdQTException if protocol fails
 */         
  public final void movieChanged()  throws StdQTException {
    int m = 0;
    synchronized (Movie.LOCK) {
      // The movie is read from the controller at index 0 rather than from movieRef.
      m = MCGetIndMovie(_ID(), (short)0);
    }
    StdQTException.checkError(MCMovieChanged(_ID(), m));
  }
  
/**
 * Sets the movie's duration.
 * @param duration the duration of the movie
 * @throws StdQTException if protocol fails  
 */    
  public final void setDuration(int duration)
                                                 throws StdQTException {
    StdQTException.checkError(MCSetDuration(_ID(), duration));
  }
  
/**
 * Gets the movie time value for the current position of movie playhead.
 * @return the movie time of the playhead
 * @throws StdQTException if protocol fails
 */             
  public final int getCurrentTime() 
                                                  throws StdQTException {
    int []scale = new int[1];
    int[] time = new int[1];
    synchronized (Movie.LOCK) {
      // The time scale is written to the out-parameter and discarded. Only the time value is
      // returned.
      time[0] = MCGetCurrentTime(_ID(), scale);
    }
    StdQTException.checkError(GetMoviesError());
    return time[0];
  }
  
  /**
 * Gets the time value's time scale for the current position of movie playhead.
 * @return the movie timescale
 * @throws StdQTException if protocol fails
 */             
  public final int getTimeScale() 
                                                  throws StdQTException 
  {
    int [] scale = new int[1];
    // Only the scale written to the out-parameter is returned. The call's return value goes to
    // checkError.
    StdQTException.checkError(MCGetCurrentTime(_ID(), scale));
    return scale[0];
  }
  
/**
 * Sets the state of the movie as "active."
 * <br>The movie must first be activated before it is drawn.
 * <br>Call this method when you receive an activate event for a movie or when you want the movie 
 * to receive null events. 
 * @param where the gWorld in which to activate
 * @param active true if movie receives null events, otherwise false
 * @throws StdQTException if the activation state cannot be set
 */      
  public final void activate(QDGraphics where, boolean active) 
                                                          throws  StdQTException, QDException {
    // A null graphics world is rejected with error -50 before the current port is changed.
    if (where == null) throw new StdQTException(-50);
    SetGWorld sg = new SetGWorld(where);
    int err = 0;
    synchronized (Movie.LOCK) {
      err = MCActivate(_ID(), QTObject.ID(where), (byte) (active ? 1 : 0));
    }
    // The previous graphics world is restored before the error check, so a failed activation still
    // restores it.
    sg.reset();
    StdQTException.checkError(err);
  }
  
/**
 * Enables or disables editing of the movie in the movie controller view.
 * @param canEdit true to enable editing; false to disable editing
 * @throws StdQTException if protocol fails
 */          
  public final void enableEditing(boolean canEdit)
                                                    throws StdQTException {
    StdQTException.checkError(MCEnableEditing(_ID(), (byte)(canEdit ? 1:0)));
  }
  
/**
 * Returns whether a movie controller is enabled for editing.
 * @throws StdQTException if protocol fails
 * @return flag if a movie controller is enabled for editing
 */                    
  public final boolean isEditingEnabled() 
                                                      throws StdQTException {
    int[] enabled = new int[1];
    synchronized (Movie.LOCK) {
      enabled[0] = MCIsEditingEnabled(_ID());
    }
    StdQTException.checkError(GetMoviesError());
    if (enabled[0] != 1) return false;
    else return true;
  }
  
/**
 * Gets a copy of the current movie selection.
 * @return a new Movie holding the copied selection
 * @throws QTException if protocol fails
 */             
  public final Movie copy() 
                                                   throws QTException {
    int[]  mRef = new int[1];
    synchronized(Movie.LOCK) {
      mRef[0] = MCCopy(_ID());
    }
    StdQTException.checkError(GetMoviesError());
    // The copied movie gets a null owner, unlike getMovie, which passes this controller.
    return new Movie(mRef[0], null);
  }
  
/**
 * Removes the selection from the movie and copies it to the clipboard.
 * @return A new Movie that consists of the Movie changes made in the MovieController  
 * @throws QTException if startup fails
 */    
  public final Movie cut() 
                                   throws QTException {
    int[] mRef = new int[1];
    synchronized (Movie.LOCK) {
      mRef[0] = MCCut(_ID());
    }
    StdQTException.checkError(GetMoviesError());
    // As with copy, the resulting movie has no owner.
    return new Movie(mRef[0], null);
  }

 /**
 * Inserts the contents of the clipboard into the movie at the current selection point.
 * @throws StdQTException if protocol fails
 */
  public final void paste() throws StdQTException{ 
  	// Passes a null source movie. The documentation describes this as pasting from the clipboard.
  	paste(null);
  }

  /**
Inserts the contents of the specified movie into the current movie at the current selection 
point.
@param srcMovie the Movie Instance 
@throws StdQTException if protocol fails 
*/            
  public final void paste(Movie srcMovie) throws StdQTException 
  {
  	StdQTException.checkError(MCPaste(_ID(), QTObject.ID(srcMovie)));
  }
  
/**
 * Removes the selection from the movie.
 * @throws StdQTException if protocol fails
 */             
  public final void clear() throws StdQTException {
    StdQTException.checkError(MCClear(_ID()));
  }
  
/**
 * Undoes the last edit.
 * @throws StdQTException if protocol fails
 */                
  public final void undo() throws StdQTException {
    StdQTException.checkError(MCUndo(_ID()));
  }
  
/**
 * Positions the movie controller and movie within a rectangle.
 * <br>The function preserves aspect ratio if possible. The resize flags from the movie 
 * controller definition are used unless overwritten by resizeFlags when the controller is 
 * positioned.
 * <br>The function positions the movie controller inside the controller rectangle, resizing the 
 * movie controller if necessary. The function then positions the movie inside the movie rectangle, 
 * resizing the movie if necessary.
 * @param controllerRect the movie controller rect
 * @param movieRect the movie rect
 * @param resizeFlags the resize flag constants, see MovieController types
 * @throws StdQTException if protocol fails
 */                         
  public final void position(QDRect controllerRect, QDRect movieRect, int resizeFlags)
                                                                    throws StdQTException {
    StdQTException.checkError(MCPositionController(_ID(), controllerRect.getRect(), 
                                                 movieRect.getRect(),
                                                 resizeFlags));
  }
  
  /**
 * Positions the movie controller and movie within a rectangle.
 * <br>The function preserves aspect ratio if possible. The resize flags from the movie 
 * controller definition are used unless overwritten by resizeFlags when the controller is 
 * positioned.
 * @param controllerRect the movie controller rect
 * @param resizeFlags the resize flag constants, see MovieController types
 * @throws StdQTException if protocol fails
 */
  public final void position(QDRect controllerRect, int resizeFlags) throws StdQTException 
  {
  	// A null movie rect is passed, so only the controller rect and resize flags are given.
  	StdQTException.checkError(MCPositionController(_ID(), controllerRect.getRect(), 
                                               null, resizeFlags));
  }
  private static native int MCPositionController(int mc, byte[] controllerRect
                                               , byte[] movieRect
                                               , int resizeFlags);
                                               
  private static native int MCGetControllerInfo(int mc, int[] flags);
  
/**
 * Returns the movie controller flags.
 * <br>You can specify which flags you want to check by ANDing the flags with the bit flags in the mcInfo... set (for example, mcInfoHasSoundVolume or mcInfoIsPlaying).
 * @throws StdQTException if protocol fails  
 * @return flags the movie controller flags
 */
  public final int getControllerInfo() throws StdQTException {
    int[] flags = new int[1];
    StdQTException.checkError(MCGetControllerInfo(_ID(), flags));
    return flags[0];
  } 
 
/**
 * Defines the area of the movie controller you can modify.
 * @param controllerClip the clip region
 * @throws StdQTException if protocol fails
 */  
  public final void setClip(Region controllerClip) throws StdQTException {
    // setClip and setMovieClip share MCSetClip. Each passes 0 for the region it does not set.
    StdQTException.checkError(MCSetClip(_ID(), QTObject.ID(controllerClip), 0));
  }
  
/**
 * Returns the defined area of the movie controller you can modify. 
 * @return region, the clip region
 * @throws QTException if protocol fails
 */    
  public final Region getClip()  throws QTException {
    return Region.fromMovieControllerClip( this);
  }
  
/**
 * Defines the area where the movie can be drawn.
 * <br>As the movie plays, only this area is updated. For example, as a subtitle track appears, 
 * the region where the track is drawn is added to this region. You can easily show or hide tracks 
 * within a movie by adding or removing screen area from this region.
 * @param movieClip the movie clip
 * @throws StdQTException if protocol fails
 */                                                      
  public final void setMovieClip(Region movieClip)
                                                       throws StdQTException {
    StdQTException.checkError(MCSetClip(_ID(), 0, QTObject.ID(movieClip)));
  }
  
  private static native int MCSetClip(int mc, int controllerClip
                                      , int movieClip);
  
/**
 * Draw the QTMovie badge.
 * @param where the region to draw the badge in
 * @param invertState true to draw the badge in an inverted state, false to draw the badge preserving its state.
 * @return the badge region
 * @throws QTException if protocol fails
 */              
  public final Region drawBadge(Region where, boolean invertState)
                                                                                 throws QTException
  {
    return Region.fromMovieControllerBadge( this, where, invertState);
  }
  
/**
 * Manually tests if a QDPoint is inside the bounds rectangle of the movie controller.
 * @throws StdQTException if protocol fails
 * @return inBounds true if the point lies in the movie controller bounds rectangle
 */        
  public final boolean inController(QDPoint point) 
                                                         throws StdQTException {
    byte[] b = new byte[1];
    StdQTException.checkError(MCPtInController(_ID(), point.getPoint(), b));
    // Only a byte of exactly 1 counts as inside the controller.
    if (b[0] != 1) return false;
    else return true;
  }
  
/**
 * Mark the specified movie controller as needing to be redrawn.
 * @param where the gWorld in which to set the boundary
 * @param invalidRgn a region representing the boundary you want set
 * @throws StdQTException if the invalidate region cannot be set
 */    
  public final void invalidate(QDGraphics where, Region invalidRgn)
                                                                                throws StdQTException, QDException
  {
  	// A null graphics world is rejected with error -50 before the current port is changed, and the
  	// previous world is restored before the error check.
  	if (where == null) throw new StdQTException(-50);
    SetGWorld sg = new SetGWorld(where); 
    int err = 0;
  	synchronized (Movie.LOCK) {
      err = MCInvalidate(_ID(), QTObject.ID(where), QTObject.ID(invalidRgn));
    }
    sg.reset();
    StdQTException.checkError(err);
  }
  
  /*===== native methods ========= 
  NOT public
  ==========================*/
  private static native int MCSetControllerAttached(int mc, byte attached);
  
  private static native int MCIsControllerAttached(int mc);
  
  private static native int MCSetControllerBoundsRect(int mc, byte[] bounds);
  
  private static native int MCGetControllerBoundsRect(int mc, byte[] bounds);
  
  private static native int MCSetControllerPort(int mc, int win);
  
  private static native int MCSetVisible(int mc, byte visible);
  
  private static native int MCGetVisible(int mc);
  
  private static native int MCMovieChanged(int mc, int m);
  
  private static native int MCSetDuration(int mc, int duration);
  
  private static native int MCGetCurrentTime(int mc, int[] scale);
  
  private static native int MCActivate(int mc, int theWindow, byte activate);
  
  private static native int MCEnableEditing(int mc, byte enabled);
  
  private static native int MCIsEditingEnabled(int mc);
  
  private static native int MCCopy(int mc);
  
  private static native int MCCut(int mc);
  
  private static native int MCPaste(int mc, int srcMovie);
  
  private static native int MCClear(int mc);
  
  private static native int MCUndo(int mc);
  
  private static native int MCPtInController(int mc, int thePt, byte[] inBounds);
  
  private static native int MCInvalidate(int mc, int theWindow, int invalidRgn);
  
  private static native int NewMovieController(int theMovie, byte[] theBBox, int someFlags);
}
