package com.apple.mrj.jdirect;

/**
 * Stand-in for Apple's MRJ universal procedure pointer to a Java method
 * (com.apple.mrj.jdirect.MethodClosureUPP), used by the library on Mac OS only.
 * It holds the method it names; its procedure pointer is a number that
 * identifies it while it is not disposed of.
 */
public class MethodClosureUPP {
	private static int nextProc = 1;

	private Object target;
	private String methodName, methodSignature;
	private int proc;

	/**
	 * Makes a procedure pointer that calls the named method of an object.
	 * @param target the object whose method is called
	 * @param methodName the method's name
	 * @param methodSignature the method's JNI signature
	 * @param procInfo the calling convention of the procedure
	 */
	public MethodClosureUPP(Object target, String methodName, String methodSignature, int procInfo) {
		this.target = target;
		this.methodName = methodName;
		this.methodSignature = methodSignature;
		synchronized (MethodClosureUPP.class) {
			proc = nextProc++;
		}
	}

	/**
	 * Returns the procedure pointer, or 0 once disposed of.
	 * @return the procedure pointer
	 */
	public int getProc() {
		return proc;
	}

	/**
	 * Disposes of the procedure pointer.
	 */
	public void dispose() {
		proc = 0;
		target = null;
	}
}
