package com.apple.jdirect;

/**
 * Stand-in for Apple's MRJ JDirect marker interface (com.apple.jdirect.SharedLibrary).
 * An interface that extends it names, in its <code>libraryInstance</code> field,
 * a shared library whose functions are bound to the natives of the classes that
 * implement it. It has no members.
 */
public interface SharedLibrary {
}
