/*
 * DigitizerInfo keeps a 42-byte native record in a byte array and reads its fields at fixed
 * offsets. For serialization, readObject and writeObject convert each field between native byte
 * order and big-endian order, using the same field layout in both directions. Native helper
 * methods do the short and int reads and writes.
 */
package quicktime.std.sg;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.jdirect.QuickTimeLib;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;

/**
 * Wraps struct DigitizerInfo	
 * <p>
 * Information about a digitizer
 */
public final class DigitizerInfo extends QTByteObject implements
  PrimitivesLib,QuickTimeLib,Cloneable{

static{
		// The linker binds this class's native methods only when running on Win32.
		if(QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(DigitizerInfo.class);
	}
	                  
  /** Size of internal QT struct */  	                                                       
    public static final int kNativeSize = 42;
  /** Set the Serial Version UID */                                                       
    private static final long serialVersionUID = -1283193746361395107L;
    
    DigitizerInfo() {
		super(kNativeSize);
	}
  
    DigitizerInfo(byte[] b){
        super(b); 
    }
    
    /**
     * Replaces the backing array with exactly 42 bytes from the stream. readFully throws
     * EOFException if fewer arrive. Each field is then flipped in place from big-endian to native
     * order: a short at 0, ints at 2, 6, 10 and 14 (the loop stops before 18), a short at 18, and
     * shorts at 28 through 36. Bytes 20–27 and 38–41 are not flipped.
     */
    private void readObject(ObjectInputStream s) throws IOException{
  		this.bytes = new byte[kNativeSize];
  		s.readFully(this.bytes);
  		this.setShortInArray(this.bytes, 0, EndianOrder.flipBigEndianToNative16(this.getShortFromArray(this.bytes, 0)));    
    // now do longs
  		for (int i=2; i<18; i+=4)
        this.setIntInArray(this.bytes, i, EndianOrder.flipBigEndianToNative32(this.getIntFromArray(this.bytes, i)));      
    this.setShortInArray(this.bytes, 18, EndianOrder.flipBigEndianToNative16(this.getShortFromArray(this.bytes, 18)));
    // now do shorts
    for (int i=28; i<38; i+=2)
        this.setShortInArray(this.bytes, i, EndianOrder.flipBigEndianToNative16(this.getShortFromArray(this.bytes, i)));
  	} 
  
  	/**
  	 * Builds a separate big-endian buffer, so the live bytes stay in native order after writing.
  	 */
  	private void writeObject(ObjectOutputStream s) throws IOException{
      byte b[] = new byte[kNativeSize];
  
      this.setShortInArray(b, 0, EndianOrder.flipNativeToBigEndian16(this.getShortFromArray(getBytes(), 0)));
      // now do longs
      for (int i=2; i<18; i+=4)
  		  this.setIntInArray(b, i, EndianOrder.flipNativeToBigEndian32(this.getIntFromArray(getBytes(), i)));
      this.setShortInArray(b, 18, EndianOrder.flipNativeToBigEndian16(this.getShortFromArray(getBytes(), 18)));
      // zero these longs
      this.setIntInArray(b, 20, 0);
      // Offsets 20, 24 and 38 are written as zero, so after a round trip through readObject they
      // come back as zero.
      this.setIntInArray(b, 24, 0);
      // now do shorts
      for (int i=28; i<38; i+=2)
        this.setShortInArray(b, i, EndianOrder.flipNativeToBigEndian16(this.getShortFromArray(getBytes(), i)));
      // now do last long
      this.setIntInArray(b, 38, 0);  // set last one to zero

      // Writes the 42 bytes with no length prefix, matching the fixed-size readFully in
      // readObject.
      s.write(b);
  }  

   /** @return DigitizerInfo.inputCapabilityFlags */
   public int getInputCapabilityFlags(){
     // Reads the int at offset 2, the first of the four ints that serialization flips.
     return getIntAt(2);
   }
   
   /** @return DigitizerInfo.outputCapabilityFlags */
   public int getOutputCapabilityFlags(){
     return getIntAt(6);
   }
   
   /** @return DigitizerInfo.minDestHeight */
   public short getMinDestHeight(){
     // The getters here and below read shorts at 28, 30, 32, 34 and 36, the five shorts flipped
     // during serialization.
     return getShortAt(28);
   }
   
    /** @return DigitizerInfo.minDestWidth */
   public short getMinDestWidth(){
     return getShortAt(30);
   }

   /** @return DigitizerInfo.maxDestHeight */
   public short getmaxDestHeight(){
     return getShortAt(32);
   }
   
     /** @return DigitizerInfo.maxDestWidth */
   public short getmaxDestWidth(){
     return getShortAt(34);
   }
   
   /**
    * @return DigitizerInfo.blendLevels if we blend, how many levels
    */
   public short getblendLevels(){
     return getShortAt(36);
   }

   /** 
    * @see Object#clone()
    * @return the clone of the object
   */ 
  public Object clone(){
    // Builds the clone from the current backing array through the byte-array constructor.
    return new DigitizerInfo(bytes); 
  }

  public String toString(){
    StringBuffer sb = new StringBuffer(getClass().getName());
    sb.append(" MinDestHeight: ");
    sb.append(getMinDestHeight());
    sb.append(" MinDestWidth: ");
    sb.append(getMinDestWidth());
    sb.append(" \nmaxDestHeight: ");
    sb.append(getmaxDestHeight());
    sb.append(" MaxDestWidth: ");
    sb.append(getmaxDestWidth());
    sb.append(" \nblendLevels: ");
    sb.append(getblendLevels());
    sb.append(" InputCapabilityFlags: ");
    sb.append(getInputCapabilityFlags());
    sb.append(" \nOutputCapabilityFlags: ");
    sb.append(getOutputCapabilityFlags());
    return sb.toString();
  }
  
  /**
   * These static helpers take an explicit array, so writeObject can fill its separate buffer while
   * reading from getBytes().
   */
  private static native short getShortFromArray(byte[] b,int offset);
  private static native int getIntFromArray(byte[] b, int offset);
  private static native void setShortInArray(byte[] b,int offset, short s);
  private static native void setIntInArray(byte[] b,int offset, int i);
}
