/*
 * Reads a 16-byte native record as an atom container at offset 0, an atom at offset 4 and a track
 * at offset 8.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.util.QTPointerRef;

public class ResolvedQTEventSpec extends QTPointerRef{
  public final static int kNativeSize = 16;
  protected ResolvedQTEventSpec(int ptr, Object owner){
    super(ptr, kNativeSize, owner);
  }
  public AtomContainer getContainer(){
    return new AtomContainer(getIntAt(0), this, false);
  }
  public Atom getAtom(){
    int atom = getIntAt(4);
    // An atom value of zero gives null rather than an Atom.
    if(atom == 0)
      return null;
    return new Atom(atom);
  }
  public Track getTargetTrack() throws QTException{
    return new Track(getIntAt(8), this);
  }
}
