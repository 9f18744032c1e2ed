/*
 * Wraps a native movie import component. An importer is obtained in one of four ways: by component
 * type and flags, by component identifier, by a data reference (optionally steered by a file
 * extension), or from a track. Each setter and getter passes the component ID to one native call
 * and turns the returned status into a StdQTException through checkError. The import itself is
 * delegated to Track factory methods that receive this importer. A progress callback lives as a
 * Dispatcher in progUPP, and setProgressProc, removeProgressProc and _dispose keep that Dispatcher
 * and the native registration in step.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTNullPointerException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.AliasHandle;
import quicktime.io.QTFile;
import quicktime.jdirect.Dispatcher;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.SampleDescription;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;
import quicktime.util.StringHandle;

public final class MovieImporter extends Component implements QuickTimeLib
{
  /* initializer */
  static{
    // The explicit native link step runs only when the current OS is Win32.
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(MovieImporter.class);
  }

  /**
   * Wraps a component ID that native code has already produced; fromTrack uses it with a null
   * owner.
   */
  private MovieImporter(int id, Object owner) throws StdQTException {super(id,owner);}
  public MovieImporter() throws QTException {this(0);}
  public MovieImporter(int flags) throws QTException {super(StdQTConstants.movieImportType,flags);}
  public MovieImporter(ComponentIdentifier ci) throws QTException {super(ci,StdQTConstants.movieImportType);}
  /**
   * allocate runs before the superclass constructor, so a failed native lookup throws before any
   * wrapper exists.
   */
  public MovieImporter(DataRef dataref, int flags) throws StdQTException { super(allocate(dataref,flags),null);}
  
  public MovieImporter(DataRef dataref, int flags, String ext) throws QTException
  {
    super(allocate(dataref,flags,ext),null);
  }
  
  /**
   * The native lookup fills importer[0] as an out-parameter; a nonzero status is thrown by
   * checkError before the ID is returned.
   */
  private static int allocate(DataRef dataref, int flags) throws StdQTException
  {
    int[] importer = new int[1];
    StdQTException.checkError(GetMovieImporterForDataRef(dataref.getType(),QTObject.ID(dataref),flags,importer));
    return importer[0];
  }
  
  // appends a dummy file name with the given extension so the importer can be chosen by it
  private static int allocate(DataRef dataref, int flags, String ext) throws QTException
  {
    int[] importer = new int[1];
    // The name is built as a Pascal-format string, so ext "mp3" yields "X.mp3". The result of
    // concatenate is not kept, so the lookup below sees the name only through dataref itself.
    dataref.concatenate(new StringHandle("X." + ext, StringHandle.kPStringFormat));
    StdQTException.checkError(GetMovieImporterForDataRef(dataref.getType(),QTObject.ID(dataref),flags,importer));
    return importer[0];
  }
  
  public MovieImportInfo fromFile(QTFile file, Movie movie, Track trg, int flags, int timeScale) throws QTException
  {
    // The importer passes itself to the Track factory; the target track, flags and time scale go
    // through unchanged.
    return Track.fromMovieImporterFile(this,file,movie,trg,flags,timeScale);
  }
  
  public MovieImportInfo fromHandle(QTHandleRef ref, Movie movie, Track trg, int flags, int timeScale) throws QTException
  {
    return Track.fromMovieImporterHandle(this,ref,movie,trg,flags,timeScale);
  }
  
  public MovieImportInfo fromDataRef(DataRef dataref, Movie movie, Track trg, int flags, int timeScale) throws QTException
  {
    return Track.fromMovieImporterDataRef(this,dataref,movie,trg,flags,timeScale);
  }
  
  public static MovieImporter fromTrack(Track track) throws StdQTException
  {
    // The int result of IsScrapMovie is taken directly as the importer component ID. This call
    // returns no status, so its error is read afterwards through GetMoviesError.
    int movieimporter = IsScrapMovie(QTObject.ID(track));
    StdQTException.checkError(GetMoviesError());
    return new MovieImporter(movieimporter,null);
  }

  public void setSampleDuration(int duration, int timeScale) throws StdQTException
  {
    StdQTException.checkError(MovieImportSetSampleDuration(_ID(),duration,timeScale));
  }
  
  public void setSampleDescription(SampleDescription sampleDescH, int mediaType) throws StdQTException
  {
    StdQTException.checkError(MovieImportSetSampleDescription(_ID(),QTObject.ID(sampleDescH),mediaType));
  }
  
  public void setMediaFile(AliasHandle alias) throws QTException
  {
    StdQTException.checkError(MovieImportSetMediaFile(_ID(),QTObject.ID(alias)));
  }
  
  public void setDimensions(float width, float height) throws StdQTException
  {
    // Width and height reach native code as fixed-point ints made by QTUtils.X2Fix.
    StdQTException.checkError(MovieImportSetDimensions(_ID(),QTUtils.X2Fix(width),QTUtils.X2Fix(height)));
  }
  
  public void setChunkSize(int chunkSize) throws StdQTException
  {
    StdQTException.checkError(MovieImportSetChunkSize(_ID(),chunkSize));
  }
  
  /**
   * Dispatcher wrapping the MovieProgress callback registered with the native component, or null
   * when none is set. It is kept so its closure can be released when the callback is replaced,
   * removed or disposed.
   */
  private Dispatcher progUPP;
  
  public void setProgressProc(MovieProgress proc) throws StdQTException
  {
    // A null callback is treated as a request to remove the current one.
    if (proc == null) {
      removeProgressProc();
      return;
    }
    
    // Any existing callback is unregistered and its closure released first, so one importer holds
    // at most one Dispatcher at a time.
    if (progUPP != null) removeProgressProc();
    progUPP = Dispatcher.make(proc);
    // The native refcon argument is always 0.
    StdQTException.checkError(MovieImportSetProgressProc(_ID(),progUPP.ID(),0));
  }
  
  public void removeProgressProc() throws StdQTException
  {
    // The native registration is cleared and the Java closure released before the status is
    // checked, so cleanup happens even when the native call fails; the error is thrown only
    // afterwards.
    int err = MovieImportSetProgressProc(_ID(),0,0);
    if (progUPP != null) { 
      progUPP.cleanupMethodClosure();
      progUPP = null;
    } 
    StdQTException.checkError(err);
  }
  
  public void setAuxiliaryData(QTHandleRef data, int mediaType) throws StdQTException
  {
    StdQTException.checkError(MovieImportSetAuxiliaryData(_ID(),QTObject.ID(data),mediaType));
  }
  
  public void setFromScrap(boolean fromScrap) throws StdQTException
  {
    // The boolean crosses to native code as byte 1 or 0.
    StdQTException.checkError(MovieImportSetFromScrap(_ID(),(byte)(fromScrap?1:0)));
  }
  
  public boolean doUserDialog(QTFile file) throws QTException
  {
    byte[] canceled = new byte[1];
    // The file is passed as an FSSpec opened with read permission and the data-handle argument as
    // 0. The handle overload passes a null file instead, so each call gives native code exactly
    // one source. Any nonzero canceled byte means true.
    StdQTException.checkError(MovieImportDoUserDialog(_ID(),file.getFSSpec(true,QTFile.kReadPermission),0,canceled));
    return (canceled[0] == 0 ? false : true);
  }
   
  public boolean doUserDialog(QTHandleRef data) throws QTException
  {
    byte[] canceled = new byte[1];
    StdQTException.checkError(MovieImportDoUserDialog(_ID(),null,QTObject.ID(data),canceled));
    return (canceled[0] == 0 ? false : true);
  }
  
  public void setDuration(int duration) throws StdQTException
  {
    StdQTException.checkError(MovieImportSetDuration(_ID(),duration));
  }
  
  public int getAuxiliaryDataType() throws StdQTException
  {
    int[] mediaType = new int[1];
    StdQTException.checkError(MovieImportGetAuxiliaryDataType(_ID(),mediaType));
    return mediaType[0];
  }
   
  public boolean validate(QTFile file) throws QTException
  {
    byte[] valid = new byte[1];
    StdQTException.checkError(MovieImportValidate(_ID(),file.getFSSpec(true,QTFile.kReadPermission),0,valid));
    return (valid[0] == 0 ? false : true);
  }
   
  public boolean validate(QTHandleRef data) throws QTException
  {
    byte[] valid = new byte[1];
    // As with doUserDialog, the file argument is null and the handle ID carries the data. A
    // nonzero valid byte means true.
    StdQTException.checkError(MovieImportValidate(_ID(),null,QTObject.ID(data),valid));
    return (valid[0] == 0 ? false : true);
  }
  
  public int getFileType() throws StdQTException
  {
    int[] fileType = new int[1];
    StdQTException.checkError(MovieImportGetFileType(_ID(),fileType));
    return fileType[0];
  }
  
  public SampleDescription getSampleDescription() throws StdQTException
  {
    return SampleDescription.fromMovieImporter(this);
  }
  
  public int getMediaType() throws StdQTException
  {
    int[] desc = new int[1];
    int[] mediaType = new int[1];
    // This uses the same native getter that returns a sample description, but only the media type
    // is kept; the description ID written to desc[0] is discarded.
    StdQTException.checkError(MovieImportGetSampleDescription(_ID(),desc,mediaType));
    return mediaType[0];
  }
  
  public AtomContainer getMIMETypeList() throws StdQTException
  {
    return AtomContainer.fromMovieImporterMIME(this);
  }
  
  public void setOffsetAndLimit(int offset, int limit) throws StdQTException
  {
    StdQTException.checkError(MovieImportSetOffsetAndLimit(_ID(),offset,limit));
  }
  
  public void setImportSettingsFromAtomContainer(AtomContainer ac) throws StdQTException
  {
    StdQTException.checkError(MovieImportSetSettingsFromAtomContainer(_ID(),QTObject.ID(ac)));
  }
  
  public AtomContainer getImportSettingsFromAtomContainer() throws StdQTException
  {
    return AtomContainer.fromMovieImporterSettings(this);
  }
  
  protected void _dispose() throws QTException
  {
    // The callback is unregistered without checking status. A QTNullPointerException here is
    // ignored so that the Dispatcher cleanup below still runs.
    try { MovieImportSetProgressProc(_ID(),0,0); }
    catch (QTNullPointerException e) {}
    if (progUPP != null) progUPP.cleanupMethodClosure();
    progUPP = null;
  }

  /**
   * IsScrapMovie returns an ID. The other native calls return status codes that callers pass to
   * checkError.
   */
  private static native int IsScrapMovie(int track);

  private static native short GetMoviesError();

  private static native short GetMovieImporterForDataRef(int dataRefType, int dataRef, int flags, int[] importer);

  private static native int MovieImportSetSampleDuration(int ci, int duration, int timeScale);

  private static native int MovieImportSetSampleDescription(int ci, int desc, int mediaType);

  private static native int MovieImportSetMediaFile(int ci, int alias);

  private static native int MovieImportSetDimensions(int ci, int width, int height);

  private static native int MovieImportSetChunkSize(int ci, int chunkSize);

  private static native int MovieImportSetProgressProc(int ci, int proc, int refcon);

  private static native int MovieImportSetAuxiliaryData(int ci, int data, int handleType);

  private static native int MovieImportSetFromScrap(int ci, byte fromScrap);

  private static native int MovieImportDoUserDialog(int ci, byte[] fileIn, int dataIn, byte[] canceled);

  private static native int MovieImportSetDuration(int ci, int duration);

  private static native int MovieImportGetAuxiliaryDataType(int ci, int[] auxType);

  private static native int MovieImportValidate(int ci, byte[] fileIn, int dataIn, byte[] valid);

  private static native int MovieImportGetFileType(int ci, int[] fileType);

  private static native int MovieImportGetSampleDescription(int ci, int[] desc, int[] mediaType);

  private static native int MovieImportSetOffsetAndLimit(int ci, int offset, int limit);

  private static native int MovieImportSetSettingsFromAtomContainer(int ci, int settings);
}
