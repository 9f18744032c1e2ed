/*
 * Loads native libraries and binds a class's declared native methods to them through reflection.
 * Either overload of linkNativeMethods gets library handles, from explicit names or from
 * libraryInstance fields on SharedLibrary subinterfaces in the class hierarchy. It then lists the
 * class's native methods, computing each one's JVM descriptor and argument frame size. Each method
 * is passed with the handle array to the native linkNativeMethod. The static initializer loads the
 * QTJava library on Win32 before any of these natives can be called.
 */
package quicktime.jdirect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Vector;

import quicktime.QTSession;

public class JDirectLinker
{
  /**
   * Only gates the unload message printed in Library.finalize.
   */
  private static final boolean debug = false;
  private static final String kLibraryInstanceFieldName = "libraryInstance";
  
  /**
   * Runs System.loadLibrary inside doPrivileged, so the load uses this class's permissions rather
   * than those of every caller on the stack.
   */
  private static class PrivelegedAction
  {
    void establish()
    {
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run()
        {
          System.loadLibrary("QTJava");
          return null;
        }
      });
    }
  }
  
  /**
    loadLibrary creates a new Library instance, given the 'name'
    of the library (minus the extension) to load.*/
  public static Object loadLibrary(String name)
  {
    // Returns a Library, which is the type examineInterfaces casts each libraryInstance field to;
    // ".dll" is appended by the Library constructor.
    return new Library(name);
  }
  
  /**
  linkNativeMethods allows for any class to specify it natives
  that are linked to system shared libraries. A list of shared
  libraries to consider is given. The means of connecting the natives
  into the library(GetProcAddr/MacOS/dlsym on unix) is unspecified.
  */
  public static void linkNativeMethods(Class linkClass, String[] libNames)
  {
    int[] libs = loadNativeLibraries(libNames);
    
    MethodSpec[] spec = getNativeMethods(linkClass);
    for (int i = 0; i < spec.length; i++) {
      linkNativeMethod(linkClass, spec[i].name, spec[i].signature, spec[i].frameSize, libs);
    }
  }
  
  /**
    linkNativeMethods towards the top of the class hierarchy
    looks for SharedLibrary implementors within its ancestry
    and gathers up dynamic library handles to enable linkage
    from() the application's native methods into the
    shared library.*/
  public static void linkNativeMethods(Class linkClass)
  {
    // Unlike the overload above, handles come only from libraryInstance fields found in the
    // class's interfaces and superclasses.
    int[] libs = gatherLibraries(linkClass);
    
    MethodSpec[] spec = getNativeMethods(linkClass);
    for (int i = 0; i < spec.length; i++) {
      linkNativeMethod(linkClass, spec[i].name, spec[i].signature, spec[i].frameSize, libs);
    }
  }
  
  /**
    Examine all the interfaces used by this class and any of its
    super classes in search of libraryInstance fields. When these
    fields are found, they are unified into a single vector.
    */
  private static int[] gatherLibraries(Class linkClass)
  {
    // Each class's interfaces are searched before moving to its superclass; handles are not
    // deduplicated, so an interface seen at two levels contributes its handle twice.
    Vector librarys = new Vector();
    
    Class look4interfacesHere = linkClass;
    while (look4interfacesHere != null) {
      examineInterfaces(librarys, look4interfacesHere.getInterfaces());
      look4interfacesHere = look4interfacesHere.getSuperclass();
    }
    
    int count = librarys.size();
    int[] handles = new int[count];
    for (int i = 0; i < count; i++) {
      handles[i] = ((Library) librarys.elementAt(i)).libraryHandle;
    }
    
    return handles;
  }
  
  /**
    Examine recursively the given set of interfaces and each
    interface's superinterfaces, looking for libraryInstance fields.
    */
  private static void examineInterfaces(Vector librarys, Class[] interfaces)
  {
    for (int j = 0; j < interfaces.length; j++) {
      Class interfaceClass = interfaces[j];
      
      // SharedLibrary itself is skipped and only its subinterfaces are searched; interfaces
      // outside that family are neither read nor descended into.
      if (SharedLibrary.class != interfaceClass &&
              SharedLibrary.class.isAssignableFrom(interfaceClass)) {
        
        try {
          Field libField = interfaceClass.getDeclaredField(kLibraryInstanceFieldName);
          if (libField != null) {
            // Reading a static interface field initializes the interface, which runs its
            // initializer such as QTNative.loadPL(); a value that is not a Library fails the cast
            // and is reported by the Throwable handler.
            Library lib = (Library) libField.get(interfaceClass);
            if (lib != null) {
              librarys.addElement(lib);
            }
          }
        }
        catch (NoSuchFieldException e) {
          // interfaces without a library field are skipped
        }
        catch (IllegalAccessException e) {
          System.err.println("JDirectLinker.examineInterfaces: can't access library field from interface: " + interfaceClass.getName());
        }
        catch (Throwable e) {
          System.err.println("JDirectLinker.examineInterfaces: exception: " + e);
        }
        
        Class[] superInterfaces = interfaceClass.getInterfaces();
        if (superInterfaces.length != 0) {
          examineInterfaces(librarys, superInterfaces);
        }
      }
    }
  }
  
  
  private static native int[] loadNativeLibraries(String[] libNames) throws UnsatisfiedLinkError;
  private static native void  linkNativeMethod(Class linkClass,
                                               String methodName,
                                               String methodSignature,
                                               int frameSize,
                                               int[] dynamicLibraries) throws UnsatisfiedLinkError;
                                              
  private static native int loadNativeLibrary(String name);
  private static native void unloadNativeLibrary(int libraryHandle);
                                               
  /**
   * Only methods declared by the class itself are listed, private ones included; inherited natives
   * are not.
   */
  private static MethodSpec[] getNativeMethods(Class forClass)
  {
    Vector nativesList = new Vector();
    Method[] methods = forClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (Modifier.isNative(method.getModifiers())) {
        String methodName = method.getName();
        String methodSignature = getSignature(method);
        int frameSize = getFrameSize(method);
        nativesList.addElement(new MethodSpec(methodName, methodSignature, frameSize));
      }
    }
    MethodSpec[] natives = new MethodSpec[nativesList.size()];
    nativesList.copyInto(natives);
    return natives;
  }
  
  /**
   * Sums argument sizes without a slot for the receiver, e.g. copyPointerToArray(int, int, byte[],
   * int, int) gives 20 and setIntInPointer(int, int, int) gives 12.
   */
  private static int getFrameSize(Method method)
  {
    int frameSize = 0;
    Class[] args = method.getParameterTypes();
    for (int i = 0; i < args.length; i++) {
      frameSize += getArgSize(args[i]);
    }
    return frameSize;
  }

  /**
   * The first letter of a primitive name is uppercased, so "double" and "long" give 8; every other
   * primitive, array and object takes 4.
   */
  private static int getArgSize(Class type)
  {
    int size = 4;
    String typeName = type.getName();
    if (type.isPrimitive()) {
      char typeChar = typeName.charAt(0);
      typeChar = Character.toUpperCase(typeChar);
      switch (typeChar) {
        case 'D': // double
        case 'L': // long
          size = 8;
          break;
        default:
          size = 4;
      } 
    }
    return size;
  }
  
  /**
   * Builds a JVM method descriptor, e.g. getIntFromPointer(int, int) gives "(II)I".
   */
  private static String getSignature(Method method)
  {
    StringBuffer signature = new StringBuffer();
    signature.append('(');
    Class[] args = method.getParameterTypes();
    for (int i = 0; i < args.length; i++) {
      signature.append(getSignature(args[i]));
    }
    signature.append(')');
    signature.append(getSignature(method.getReturnType()));
    return signature.toString();
  }

  /**
   * Uppercasing a primitive's first letter already matches its descriptor letter for int, short,
   * char, float, double and void. byte and boolean share "b" and are told apart here, and long
   * maps to "J". Arrays recurse, e.g. byte[] gives "[B", and java.lang.String gives
   * "Ljava/lang/String;".
   */
  private static String getSignature(Class type)
  {
    StringBuffer signature = new StringBuffer();
    String typeName = type.getName();
    if (type.isPrimitive()) {
      char typeChar = typeName.charAt(0);
      typeChar = Character.toUpperCase(typeChar);
      switch (typeChar) {
        case 'B': // byte, boolean
          if (type == byte.class)
            signature.append('B');
          else
            signature.append('Z');
          break;
        case 'L': // long
          signature.append("J");
          break;
        default:
          signature.append(typeChar);
          break;
      } 
    } else if (type.isArray()) {
      signature.append('[');
      Class itemType = type.getComponentType();
      signature.append(getSignature(itemType));
    } else {
      // non-primitive class:
      // L<class-name-with-dots-replaced-by-slashes> ;
      signature.append('L');
      signature.append(typeName.replace('.', '/'));
      signature.append(';');
    }
    return signature.toString();
  }
  
  
  static class Library
  {
    /**
     * The handle comes straight from the native loader, with ".dll" always appended to the given
     * name.
     */
    Library(String name)
    {
      libraryName = name + ".dll";
      libraryHandle = loadNativeLibrary(libraryName);
    }
    
    /**
     * Unloads the handle when the Library is collected, so the library stays loaded only while
     * something references this object.
     */
    protected void finalize()
    {
      if (debug) System.out.println("unloading " + libraryName);
      JDirectLinker.unloadNativeLibrary(libraryHandle);
    }
    
    String libraryName;
    int libraryHandle;
  }
  
  static class MethodSpec
  {
    public MethodSpec()
    {
    }
    
    public MethodSpec(String name, String signature, int frameSize)
    {
      this.name = name;
      this.signature = signature;
      this.frameSize = frameSize;
    }
    
    public String toString()
    {
      return name + signature + "@" + frameSize;
    }
    
    public String name;
    public String signature;
    public int frameSize;
  }
  
  /**
   * Loads QTJava directly when getJavaVersion returns 0x00010001 and through the privileged
   * wrapper otherwise; nothing is loaded on other systems.
   */
  static
  {
    if (QTSession.isCurrentOS(QTSession.kWin32))
    {
      if (QTSession.getJavaVersion() == 0x00010001)
      {
        System.loadLibrary("QTJava");
      }
      else
        new PrivelegedAction().establish();
    }
  }
}
