package quicktime.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import quicktime.QTException;
import quicktime.app.display.QTDrawable;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.std.qtcomponents.MovieImporter;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

/**
 * <p>
 * Provides utility methods
 * for locating resources via the Java classpath and for opening
 * image & movie files into QTDrawables.
 * </p>
 */
public final class QTFactory {
    
    /**
     * Search prefixes, built on first use. Each entry is a directory path ending in a separator or
     * slash, so a relative name is appended to it directly.
     */
    private static Vector classPaths; // vector of unique resource directories
    private static final boolean debug = false;

    
    /**
     * Turns each java.class.path entry into a directory prefix. A directory entry is kept as it
     * is, and a jar or other file contributes its parent directory: "/lib/a.jar:/app/classes"
     * gives "/lib/" and "/app/classes/". Missing entries are dropped, and a prefix already present
     * is not added again.
     */
    private static void buildClassPathsVector() throws IOException
    {       
        classPaths = new Vector(8); // default size for efficiency
        
        String tempClassPaths = System.getProperty("java.class.path");
        
        while (tempClassPaths != null) {            
            
            int nextPathSep = tempClassPaths.indexOf(File.pathSeparatorChar);
            String currentPathToExamine;          
            
            if (nextPathSep == -1) {
                currentPathToExamine = tempClassPaths;
                tempClassPaths = null;
            } else {
                currentPathToExamine = tempClassPaths.substring(0, nextPathSep);
                tempClassPaths = tempClassPaths.substring(nextPathSep + 1);
            }
            
            // First of all, check the existence of the given file at all considering
            // it may be a zip resource rather than a physical file
            String existingFile = returnExistingFile(currentPathToExamine);
            if (existingFile != null) {
                // If it exists, keep everything up to and including the last separator
                int lastSlash = existingFile.lastIndexOf(File.separatorChar);
                // A file path with no separator would give an empty prefix, which the check below
                // skips.
                String uniquePath = existingFile.substring(0, lastSlash + 1);               
                
                // Add the path to the vector if it has not been found yet
                if (!classPaths.contains(uniquePath) && uniquePath.length() > 0) {
                    classPaths.addElement(uniquePath);
                }
            }
        }
        // The working directory goes last, with no duplicate check. Because findInSystemPaths
        // scans from the end, it is searched first there.
        String user = returnExistingFile(System.getProperty("user.dir"));
        if (user != null) 
            classPaths.addElement(user);
    }
    
    /**
     * Returns null when nothing exists at the path. A directory comes back as given with a
     * trailing separator added, and a file comes back as its canonical path.
     */
    private static String returnExistingFile(String unNormalisedPath) throws IOException
    {
        File pathIThink = new File(unNormalisedPath);
        if (!pathIThink.exists())
            return null;
        else if (pathIThink.isDirectory())
            return unNormalisedPath.endsWith(File.separator) ? unNormalisedPath : unNormalisedPath + File.separatorChar;
        else 
            return pathIThink.getCanonicalPath();
    }
    
    /**
     * Search through all directories specified by the Java classpath for a file with the
     * given name window/bkgrnd.jpg, the QT for Java staticResources/gfx/someImage.jpg etc
     */
    public static File findInSystemPaths(String imgToFind) 
    throws IOException
    {
        if (classPaths == null) 
            buildClassPathsVector();
        
        return _doFISP(imgToFind, false);
    }
    
    private static File _doFISP(String imgToFind, boolean absPath) throws IOException
    {       
        String toChopFrom = imgToFind;
        int toChopSize = imgToFind.length();
        
        // Try ever longer trailing parts of the name, from after the last '/' up to the whole name
        while (toChopSize > 0) {
            // For "a/b/c.jpg" the names tried are "c.jpg", then "b/c.jpg", then "a/b/c.jpg". A
            // name without '/' is tried only whole, and an empty name tries nothing and fails.
            toChopSize = toChopFrom.substring(0, toChopSize).lastIndexOf('/');
            String justPathNameMaybe;
            if (toChopSize == -1 || toChopSize == 0)
                justPathNameMaybe = toChopFrom;
            else
                justPathNameMaybe = toChopFrom.substring(toChopSize + 1);
            
            // Later entries win, so directories added by addDirectory and the working directory
            // are checked before the classpath ones.
            for (int i = classPaths.size()-1; i >= 0; i--) {
                String currentClassPath = (String) classPaths.elementAt(i) + justPathNameMaybe;
                
                String actuallyExistingFile = returnExistingFile(currentClassPath);
                
                if (actuallyExistingFile != null) {
                    return new File(actuallyExistingFile);
                    
                }
            }
        }
        
        // Reports the name as given, not any of the paths that were tried.
        throw new FileNotFoundException(imgToFind);
    }
    
    /**
     * <p>
     * Append the given directory to the Java classpath. Note, this will <b>not</b> include the 
     * directory in the path reported by <code>System.getProperty("java.class.path")</code> [which
     * you would normally expect], but rather will include the directory within this factory
     * list of classpaths that will be used by {@link #findInSystemPaths(String img)} and therefore
     * subsequently by {@link QTFactory#makeDrawable(java.lang.String)}.
     * </p>
     * <p>
     * You should not then expect to be able to locate resources using the actual System classpath 
     * list, but rather the subset of system paths that this factory class holds.
     * </p>
     */
    public static void addDirectory(File dir) throws IOException
    {
        // Handly checks
        if (!dir.exists())
            throw new IOException(dir+",does not exist");
        if (!dir.isDirectory())
            throw new IOException(dir+",must be a directory");
        
        // See if we've built our classpaths list first
        if (classPaths == null)
            buildClassPathsVector();
        
        // The duplicate check here and the removal in removeDirectory both compare whole strings,
        // so both must build the prefix the same way.
        String addToClassPath = dir.getCanonicalPath().replace('/', File.separatorChar);
        if (addToClassPath.charAt(addToClassPath.length()-1) != '/')
            addToClassPath += "/";
        
        if (classPaths.contains(addToClassPath)) {
            return;
        }
        
        classPaths.addElement(addToClassPath);
    }
    
    /**
     * Remove the directory from the Java classpath. Note this does not remove it from the Java
     * classpath as reported by <code>System.getProperty("java.class.path");</code> but rather
     * that list of paths that are used by {@link #findInSystemPaths(String)}. Consequently,
     * this method should never be expected to generate a <code>SecurityException</code>. The
     * inverse method for this is {@link #addDirectory(File)}.
     */
    public static void removeDirectory(File dir) throws IOException
    {       
        // Handly checks
        if (!dir.exists()) return;
        // Non-existent or non-directory arguments, and a list not built yet, are ignored silently,
        // unlike in addDirectory.
        if (!dir.isDirectory()) return;
        
        // See if we've built our classpaths list first
        if (classPaths == null) return;
        
        String addToClassPath = dir.getCanonicalPath().replace('/', File.separatorChar);
        if (addToClassPath.charAt(addToClassPath.length()-1) != '/')
            addToClassPath += "/";
        
        // Removes only the first matching entry; an absent entry leaves the list unchanged.
        classPaths.removeElement(addToClassPath);
    }
    
    /**
     * Locate the absolute path from the apparently portable definition given. That is 
     * all forward slashes will be converted to whatever the path separator should be on 
     * the current operating system.
     */
    public static File findAbsolutePath(String anyPathName) throws IOException
    {
        // Do translation first
        String osAbsPath = anyPathName.replace('/', File.separatorChar);
        
        // See if we've built our classpaths list first
        if (classPaths == null)
            buildClassPathsVector();
            
        // Searches in list order, first classpath entry first, which is the reverse of
        // findInSystemPaths, and does not trim leading path parts.
        for (Enumeration en = classPaths.elements(); en.hasMoreElements();) {
            String currentClassPath = (String) en.nextElement() + osAbsPath;
            String actualFile = returnExistingFile(currentClassPath);
            if (actualFile != null)
                return new File(actualFile);
        }
        
        throw new FileNotFoundException(osAbsPath);
    }

    /**
     * <p>
     * Make a {@link QTDrawable} from the given file, using only the default
     * QTDrawableMaker, the returned drawable will be a GraphicsImporterDrawer
     * in the case of an image or a QTPlayer in the case of a video or audio 
     * file (the player has keyboard activation for standard video controls
     * enabled).
     * See {@link #makeDrawable(QTFile, QTDrawableMaker)} for more info.
     * </p>
     */
    public static QTDrawable makeDrawable(QTFile file) throws IOException, QTException
    {
        return makeDrawable(file, new QTDrawableMaker());
    }
    
    /**
     * <p>
     * Make a {@link QTDrawable} from the given {@link QTFile}, the returned QTDrawable
     * maybe anything the given QTDrawableMaker wishes it to be so long
     * as it is a subclass of {@link QTDrawable}. The drawable is suitable for
     * being used to 'animate' on the screen or in realization of a QuickTime
     * VR scene. In particular, if it happens to be a movie which you wish to 
     * control through a GUI, then you should look up the method in {@link QTDrawableMaker}
     * which allows you to associate a {@link quicktime.std.movies.MovieController}
     * with the resultant movie such that keyboard activation and other control 
     * mechanisms are enabled.
     * </p>
     */
    public static QTDrawable makeDrawable(QTFile file, QTDrawableMaker drawableMaker) throws IOException, QTException
    {
        // Tried in order: MIDI import chosen by extension, then image (or image-format movie),
        // then plain movie. A failed MIDI import falls through to the later steps.
        if (!file.exists())
            throw new FileNotFoundException(file.getName());
        
        // 1) Check if the file is a midi file first
        String f = getFileExtension(file.getAbsolutePath());
        // Matched case-insensitively, so "song.MID" counts; a path with no dot gives "" and
        // matches none.
        if ("mid".equalsIgnoreCase(f) || "smf".equalsIgnoreCase(f)
        || "midi".equalsIgnoreCase(f) || "kar".equalsIgnoreCase(f)) {
            Movie m;
            // The whole file is read into memory, and the stream is closed even when the import
            // throws.
            try (FileInputStream in = new FileInputStream(file)) {
                m = importMovie(readBytesIntoHandle(in), QTUtils.toOSType("Midi"));
            }
            if (m != null)
                return drawableMaker.fromMovie(m);
        }
        
        // 2) Check if the file is an image
        GraphicsImporter imp = openAsImage(file);
        if (imp != null) {
            // 3) Check if its a movie first?
            Movie movie = checkIfMovie(file);
            // A file that opens as an image is still played as a movie if it has several tracks or
            // several samples.
            if (movie == null)
                return drawableMaker.fromGraphicsImporter(imp);
            else
                return drawableMaker.fromMovie(movie);
        }       
        
        
        // 3) Check if it's an OPENABLE movie
        Movie movie = openAsMovie(file);
        if (movie != null)
            return drawableMaker.fromMovie(movie);
        
        // No route worked; the other makeDrawable overloads end with the same code.
        throw new QTException(-2003);
    }
    
    /**
     * <p>
     * Make a {@link QTDrawable} from the bytes of the given open InputStream, read to its end.
     * The int value gives the type of data reference to create (see
     * {@link quicktime.std.StdQTConstants}) and the string is the file extension hint
     * passed to that data reference; when it is "mid", "smf", "midi" or "kar" the data
     * is first imported as MIDI.
     * </p>
     */
    public static QTDrawable makeDrawable(InputStream is, int dataRefType, String relativePathNameForGMMidiStream)
    throws IOException, QTException
    {
        return makeDrawable(is, dataRefType, relativePathNameForGMMidiStream, new QTDrawableMaker());
    }
    
    public static QTDrawable makeDrawable(InputStream is, int dataRefType, String relativePathNameForGMMidiStream, QTDrawableMaker drawableMaker)
    throws IOException, QTException
    {
        // The stream is read to its end but not closed here, so the caller keeps ownership of it.
        QTHandle h = readBytesIntoHandle(is);
        
        DataRef dataRef = new DataRef(h, dataRefType, relativePathNameForGMMidiStream);
        
        /* Check if the file is a midi file first */   
        if (relativePathNameForGMMidiStream != null &&
        ("mid".equalsIgnoreCase(relativePathNameForGMMidiStream) 
        || "smf".equalsIgnoreCase(relativePathNameForGMMidiStream) 
        || "midi".equalsIgnoreCase(relativePathNameForGMMidiStream)
        || "kar".equalsIgnoreCase(relativePathNameForGMMidiStream))) {
            // Reached only when the whole hint equals one of the MIDI names, ignoring case; a path
            // such as "x.mid" does not match, and a null hint skips this.
            Movie m = importMovie(h, QTUtils.toOSType("Midi"));
            if (m != null)
                return drawableMaker.fromMovie(m);
        }
        
        // importImage turns any QTException into null, so a failure here just moves on to the
        // movie attempts.
        GraphicsImporter imp = importImage(dataRef);
        if (imp != null) {
            Movie movie = checkIfMovie(dataRef, imp);
            if (movie == null)
                return drawableMaker.fromGraphicsImporter(imp);
            else
                return drawableMaker.fromMovie(movie);
        }
        /*
         Open as particular file type
        */
        Movie movie = openAsMovie(dataRef);
        if (movie != null)
            return drawableMaker.fromMovie(movie);
        // Last resort: an importer chosen for the data reference builds the movie.
        Movie m = importMovie(dataRef);
        if (m != null)
            return drawableMaker.fromMovie(m);
        throw new QTException(-2003);
    }
    
    /**
     * <p>
     * Make a drawable object to fit the URL that is given. By default this will
     * be a {@link quicktime.app.image.GraphicsImporterDrawer} for an image or a
     * {@link quicktime.app.players.QTPlayer} for a movie. It is suitable for
     * being used to 'animate' on the screen or in realization of a QuickTime
     * VR scene. In particular, if it happens to be a movie which you wish to 
     * control through a GUI, then you should look up the method in {@link QTDrawableMaker}
     * which allows you to associate a {@link quicktime.std.movies.MovieController}
     * with the resultant movie such that keyboard activation and other control 
     * mechanisms are enabled. URLs starting with <code>file:</code> are opened
     * as local files.
     * </p>
     */
    public static QTDrawable makeDrawable(String url) throws QTException
    {
        return makeDrawable(url, new QTDrawableMaker());
    }
    
    public static QTDrawable makeDrawable(String url, QTDrawableMaker drawableMaker) throws QTException
    {
        // file: URLs bypass DataRef and go through the QTFile overload.
        if (url.startsWith("file:")) {
            // Home grown intelligent file: support
            String file = url.substring("file:".length());
            while (file.charAt(0) == '/' && file.charAt(1) == '/') // get rid of //, ///, //// etc.
                file = file.substring(1);
            
            try {
                return makeDrawable(new QTFile(file), drawableMaker);
            } catch (IOException ioe) {
                // This overload declares only QTException, so every IOException, including a
                // missing file, becomes this code.
                throw new QTException(-43);
            }
        }

        DataRef urlRef = new DataRef(url);
        GraphicsImporter imp = importImage(urlRef);
        if (imp != null) {
            Movie movie = checkIfMovie(urlRef, imp);
            if (movie == null)
                return drawableMaker.fromGraphicsImporter(imp);
            else
                return drawableMaker.fromMovie(movie);
        }
        
        /*
             Open as particular file type
        */
        Movie movie = openAsMovie(urlRef);
        if (movie != null)
            return drawableMaker.fromMovie(movie);
        Movie m = importMovie(urlRef);
        if (m != null)
            return drawableMaker.fromMovie(m);
        throw new QTException(-2003);
    }
    
    private QTFactory() {}
    
    /**
     * Text after the last dot of the whole path, or "" when there is none.
     */
    private static String getFileExtension(String name) 
    {
        int dotAt = name.lastIndexOf('.');
        return (dotAt == -1) ? "" : name.substring(dotAt+1);
    }
    
    private static QTHandle readBytesIntoHandle(InputStream is) throws IOException, QTException
    {
        byte[] imageBytes = is.readAllBytes();
            
        return new QTHandle(imageBytes);    
    }
    
    /**
     * Only a StdQTException means "not an image"; other QTExceptions propagate.
     */
    private static GraphicsImporter openAsImage(QTFile qtFile) throws QTException
    {
        try {
            return new GraphicsImporter(qtFile);
        } catch (StdQTException qte) {
            return null;
        }       
    }
    
    private static GraphicsImporter openAsImage(DataRef dataRef) throws QTException
    {
        try {
            return new GraphicsImporter(dataRef);
        } catch (StdQTException qte) {
            return null;
        }       
    }
    
    /**
     * Any QTException counts as "not an image" here, unlike openAsImage.
     */
    private static GraphicsImporter importImage(DataRef dataRef) throws QTException
    {
        try {
            return new GraphicsImporter(dataRef);
        } catch (QTException qte) {
            return null;
        }       
    }
    
    /**
     * Only a StdQTException from opening the file as a movie means a still image.
     */
    private static Movie checkIfMovie(QTFile qtFile) throws QTException
    {
        try {
            return checkIfMovie(Movie.fromFile(OpenMovieFile.asRead(qtFile)));
        } catch (StdQTException qte) {
            return null;
        }
    }
    
    /**
     * A failure is printed and treated as "not a movie", so the caller falls back to the image. An
     * accepted movie is loaded fully into memory.
     */
    private static Movie checkIfMovie(DataRef quickTimeURL, GraphicsImporter potentialImage) throws QTException
    {
        /*
         Is the image also a movie? If so take on that responsibility
        */
        try {
            MovieImporter mi = new MovieImporter(quickTimeURL, 4);
            Movie m = new Movie(StdQTConstants.newMovieActive);
            mi.fromDataRef(quickTimeURL, m, null, 0, 1);
            m = checkIfMovie(m);
            if (m != null)
                m.loadIntoRam(0, m.getDuration(), 0);
            return m;       
        } catch (QTException inner) {
            inner.printStackTrace();
            return null;
        }       
    }
    
    /**
     * More than one track, or one track with more than one sample, makes it a movie; a single
     * sample is a still image. Any QTException, such as a movie with no track 1, also means image.
     */
    private static Movie checkIfMovie(Movie potentialMovie) throws QTException
    {
        try {
            if (potentialMovie.getTrackCount() > 1)
                return potentialMovie;
            
            Media m = Media.getTrackMedia(potentialMovie.getIndTrack(1));
            if (m.getSampleCount() > 1)
                return potentialMovie;
        } catch (QTException inner) {
            // this is an image then ...
        }
        return null;
    }
    
    private static Movie openAsMovie(QTFile qtFile) throws QTException
    {
        // Opening the file is outside the try, so a failure to open propagates; only a failed
        // Movie.fromFile gives null.
        OpenMovieFile omf = OpenMovieFile.asRead(qtFile);
        try {
            return Movie.fromFile(omf);
        } catch (StdQTException qte) {
            return null;
        }
    }
    
    private static Movie openAsMovie(DataRef dataRef) throws QTException
    {               
        try {
            return Movie.fromDataRef(dataRef, StdQTConstants.newMovieActive);
        } catch (QTException qte) {
            return null;
        }
    }
    
    /**
     * Imports raw bytes with the importer for the given four-character type. A zero type throws
     * before any attempt, and an import failure returns null so callers try the next route. The
     * result is loaded fully into memory.
     */
    private static Movie importMovie(QTHandle h, int importHint) throws QTException
    {
        /*
            Import with the importer for the given type, which must be known
        */
        if (importHint == 0) throw new QTException(-2003);
        try {
            MovieImporter mi = new MovieImporter(importHint);
            Movie m = new Movie(StdQTConstants.newMovieActive);
            m.setDefaultDataRef(new DataRef(new QTHandle()));
            mi.fromHandle(h, m, null, 0, 1);
            m.loadIntoRam(0, m.getDuration(), 0);
            return m;       
        } catch(QTException e) {
            return null;
        }
    }
    
    /**
     * QuickTime picks an importer for the data reference, and the movie's default data reference
     * is that same reference. A failure returns null.
     */
    private static Movie importMovie(DataRef quickTimeURL) throws QTException
    {
        try {
            MovieImporter mi = new MovieImporter(quickTimeURL, 7);
            Movie m = new Movie(StdQTConstants.newMovieActive);
            m.setDefaultDataRef(quickTimeURL);
            mi.fromDataRef(quickTimeURL, m, null, 0, 1);
            m.loadIntoRam(0, m.getDuration(), 0);
            return m;       
        } catch (QTException inner) {
            return null;
        }       
    }
}
