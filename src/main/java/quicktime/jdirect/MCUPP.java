package quicktime.jdirect;

import com.apple.mrj.jdirect.MethodClosureUPP;

/**
 * The procedure pointer of a MethodClosure on Mac OS: a MethodClosureUPP
 * that calls the named method of an object.
 */
final class MCUPP extends MethodClosureUPP {

	/**
	 * Makes the procedure pointer.
	 * @param o the object whose method is called
	 * @param methodName the method's name
	 * @param methodSignature the method's JNI signature
	 * @param procInfo the calling convention of the procedure
	 */
	MCUPP(Object o, String methodName, String methodSignature, int procInfo) {
		super(o, methodName, methodSignature, procInfo);
	}
}
