/*
 * Opens a component instance through native calls and wraps the instance id that comes back. Each
 * public constructor first gets an id from one of the private allocate helpers, then hands it to
 * the protected (id, callbacks) constructor, which passes it up to ComponentIdentifier. One path
 * opens the default component for a type and subtype. The other opens a specific
 * ComponentIdentifier, optionally checking its type first. count asks the native side how many
 * instances exist for this instance's component.
 */
package quicktime.std.comp;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;

public class Component extends ComponentIdentifier implements QuickTimeLib
{
    static {
	// Native methods are linked through JDirectLinker only when running on Win32; on any other OS
	// this initializer links nothing.
	if (QTSession.isCurrentOS(QTSession.kWin32)) {
	    JDirectLinker.linkNativeMethods(Component.class);
	}
    }

    /**
     * Opens an instance of the given component.
     */
    public Component(ComponentIdentifier ci)
        throws StdQTException    
    {
	// allocate must run inside the this(...) call, because the open instance id has to exist
	// before the superclass is built.
	this(allocate(ID(ci)), null);
    }
    
    protected Component(ComponentIdentifier ci, int type)
        throws QTException
    {
	// The type check in allocate(ci, type) runs before anything is opened, so a mismatch leaves no
	// open instance behind.
	this(allocate(ci, type), null);
    }

    /**
     * Opens the default component of the given type and subtype.
     * @param componentType the four-character component type code
     * @param componentSubType the four-character component subtype code
     */
    public Component(int componentType, int componentSubType)
        throws QTException
    {
	this(allocate(componentType, componentSubType), null);
    }

    protected Component(int id, Object callBacks) {
	super(id, callBacks);
    }

    private static int allocate(ComponentIdentifier ci, int type)
        throws StdQTException
    {
        // getInfo reads the component's description, and a type that differs from the expected one
        // raises StdQTException with code -3000.
        if (ci.getInfo().getType() != type) {
	    throw new StdQTException(-3000);
        }
        return allocate(ID(ci));
    }

    private static int allocate(int compType, int compSubType)
        throws StdQTException
    {
	// The one-element array is an out-parameter that the native call fills with the new instance
	// id. The status goes through checkError before ids[0] is read.
	int ids[] = new int[1];
	StdQTException.checkError(OpenADefaultComponent(compType, compSubType, ids));
	return ids[0];
    }

    private static int allocate(int componentId)
        throws StdQTException
    {
        int instIds[] = new int[1];
        StdQTException.checkError(OpenAComponent(componentId, instIds));
        return instIds[0];
    }
    
    private static native short OpenADefaultComponent(int componentType, 
					  int componentSubType,
					  int[] ids);
    
    private static native short OpenAComponent(int componentId, int[] insIds);
    
    /**
     * count passes this instance's own id, not the component identifier it was opened from.
     */
    public final int count() {
	return CountComponentInstances(_ID());
    }

    private static native int CountComponentInstances(int componentInstance);
}
