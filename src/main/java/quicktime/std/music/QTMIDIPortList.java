/*
 * Wraps a native handle that holds a 16-bit port count at offset 0 followed by fixed-size port
 * records, and copies single records out into QTMIDIPort objects.
 */
package quicktime.std.music;

import quicktime.std.StdQTException;
import quicktime.util.QTHandleRef;

public final class QTMIDIPortList extends QTHandleRef implements Cloneable {

   QTMIDIPortList(int hndl) { 
    super(hndl, null, false);
   }

   public int getLength() { return getShortAt(0); }

   /**
    * Indices are 1-based, and an index outside 1 to the count sends the error code to checkError.
    * For n = 3, the record starts at 2 + 2 * QTMIDIPort.kNativeSize and is copied byte by byte
    * into the new port's array.
    */
   public QTMIDIPort getPort(int n) throws StdQTException {
  	  if (n < 1 || n > getShortAt(0))
  		  StdQTException.checkError(-2075);
  	    
  	    n--;
  	    QTMIDIPort port = new QTMIDIPort();
  	    byte[] b = port.getBytes();
  	    int offs = 2 + n * QTMIDIPort.kNativeSize;
  	    int i = 0;
  	    while(i<QTMIDIPort.kNativeSize) {
  		    b[i] = getByteAt(i + offs); i++;
  	    }
  	    return port;
  	}
    
   /**
    * Wraps a new handle made by copying this one.
    */
   public Object clone() { return new QTMIDIPortList(makeAndCopyHandle()); }
  
   public String toString() { return getClass().getName()+"[numberOfPorts="+getLength()+"]"; }
  
}
