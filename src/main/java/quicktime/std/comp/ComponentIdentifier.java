/*
 * Wraps a native component id and finds components that match a ComponentDescription. find walks
 * the matches one at a time: each call takes the previous result and continues the search after
 * it. getInfo fills a new ComponentDescription from the native record of this component. toString
 * uses that description to print the type and subtype.
 */
package quicktime.std.comp;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.EndianOrder;
import quicktime.util.QTUtils;

public class ComponentIdentifier extends QTObject 
							implements QuickTimeLib
{
    static {
	if (QTSession.isCurrentOS(QTSession.kWin32)) {
	    JDirectLinker.linkNativeMethods(ComponentIdentifier.class);
	}
    }

    public static final
    ComponentIdentifier find(ComponentDescription description) 
		throws QTException
    {
	return find(null, description);
    }

    public static final
    ComponentIdentifier find(ComponentIdentifier previous,
	                                ComponentDescription description) 
		throws QTException
    {
    	int id;
	// A null previous starts the search with id 0. For example, find(desc) returns match A, and
	// find(A, desc) returns the next match.
	if (previous == null) {
	    id = FindNextComponent(0, description.getBytes());
	} else {
	    id = FindNextComponent(ID(previous), description.getBytes());
	}
	// A native result of 0 means no further match, so null ends the search loop.
	if (id == 0) return null;
	return new ComponentIdentifier(id);
    }
    
    private static native int FindNextComponent(int previous, byte[] description);

    private ComponentIdentifier(int id) throws QTException {
	this(id, null);
    }

    protected ComponentIdentifier(int id, Object callbacks) {
	super(id, callbacks);
    }

    public final ComponentDescription getInfo() throws StdQTException {
	ComponentDescription info = new ComponentDescription();
	// The description's bytes are filled in place. The name, info and icon arguments are passed as
	// 0.
	StdQTException.checkError(GetComponentInfo(_ID(), info.getBytes(), 
					0, 0, 0));
	return info;
    }

    public String toString() {
	String str = super.toString();
	// If getInfo fails, the exception is swallowed and only the superclass string is returned.
	try {
	    ComponentDescription info = getInfo();
	    str += "[type="+
			  QTUtils.fromOSType(info.getType())+
			  ",subType="+
			  QTUtils.fromOSType(info.getSubType())+
			  "]";
	} catch (StdQTException e) {}
	return str;
    }

    private static native short GetComponentInfo(int id, byte[] description, 
						int name, int info, int icon);
}
