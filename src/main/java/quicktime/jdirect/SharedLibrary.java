package quicktime.jdirect;

/**
 * Marks the library interfaces of QuickTime for Java: JDirectLinker links
 * the natives of a class to the library named by the
 * <code>libraryInstance</code> field of each such interface it implements.
 */
public interface SharedLibrary {
}
