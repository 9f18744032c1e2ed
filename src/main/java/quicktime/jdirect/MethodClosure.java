package quicktime.jdirect;

import com.apple.mrj.jdirect.MethodClosureUPP;

import quicktime.QTSession;

/** Wraps a native closure that lets system level services call back
 *  into a Java method. The closure ID is passed as a parameter to
 *  such services.
 */
final class MethodClosure
{
// Native address of the closure.
	int closure;
	
	private Object macProc;
	
	MethodClosure(Object o, String methodName, String methodSignature, int procInfo)
	{
		// The callback target may not be the closure object itself.
		if (o == this)
		{
			throw new RuntimeException("MethodClosure cannot have this as the callback object"); 
		}
		if (QTSession.isCurrentOS(QTSession.kMacOS))
		{
			// Keeping the MCUPP in a field keeps it alive until finalize disposes it.
			macProc = new MCUPP(o, methodName, methodSignature, procInfo);
			closure = ((MethodClosureUPP)macProc).getProc();
		} else {
			// Off Mac OS, procInfo is not used.
			closure = NewMethodClosure(o, methodName, methodSignature);
		}
	}

	protected final void finalize() throws Throwable
	{
		// Resetting closure to 0 makes disposal run at most once.
		if (closure !=0)
		{
			if (QTSession.isCurrentOS(QTSession.kMacOS))
				((MethodClosureUPP)macProc).dispose();
			else
				DisposeMethodClosure(closure);
			closure = 0;
		}
	}

	private static native int NewMethodClosure(Object o, String methodName, String methodSignature);
	private static native void DisposeMethodClosure(int closure);
}
