package qtml;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the method closures of QTJava.dll (the natives of
 * quicktime.jdirect.MethodClosure). A closure is an id in Memory's object table
 * for an object and one of its methods, found by name and JNI signature on the
 * object's class or its superclasses. Where QuickTime calls back (time-base
 * callbacks, progress procs, action filters, ...) the stand-in calls the closure
 * with call(closure, args).
 */
public final class Closures {
	/** An object and the method to call on it. */
	private static final class Closure {
		final Object target;
		final Method method;

		Closure(Object target, Method method) {
			this.target = target;
			this.method = method;
		}
	}

	private Closures() {
	}

	/**
	 * Makes a closure that calls the method of o with the name and JNI signature ("(II)V").
	 * @throws NoSuchMethodError if o's class and its superclasses have no such method
	 */
	public static int NewMethodClosure(Object o, String methodName, String methodSignature) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++)
				if (methods[i].getName().equals(methodName) && Linker.signature(methods[i]).equals(methodSignature)) {
					methods[i].setAccessible(true);
					return Memory.register(new Closure(o, methods[i]), 16);
				}
		}
		throw new NoSuchMethodError(o.getClass().getName() + "." + methodName + methodSignature);
	}

	public static void DisposeMethodClosure(int closure) {
		if (Memory.object(closure) instanceof Closure)
			Memory.dispose(closure);
	}

	/**
	 * Calls a closure's method, as QuickTime calls back through a closure's address.
	 * Numbers among the arguments are converted to the method's parameter types
	 * (an Integer passes for a short).
	 * @param closure the closure's id
	 * @param args the arguments
	 * @return what the method returns (boxed), or null for a disposed or unknown closure
	 * @throws RuntimeException what the method throws, wrapped if it is checked
	 */
	public static Object call(int closure, Object[] args) {
		Object o = Memory.object(closure);
		if (!(o instanceof Closure))
			return null;
		Closure c = (Closure)o;
		try {
			return c.method.invoke(c.target, convert(c.method.getParameterTypes(), args));
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			if (t instanceof Error)
				throw (Error)t;
			throw new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object[] convert(Class[] types, Object[] args) {
		Object[] a = (Object[])args.clone();
		for (int i = 0; i < a.length && i < types.length; i++)
			if (a[i] instanceof Number) {
				Number n = (Number)a[i];
				if (types[i] == Short.TYPE)
					a[i] = Short.valueOf(n.shortValue());
				else if (types[i] == Byte.TYPE)
					a[i] = Byte.valueOf(n.byteValue());
				else if (types[i] == Integer.TYPE)
					a[i] = Integer.valueOf(n.intValue());
			}
		return a;
	}
}
