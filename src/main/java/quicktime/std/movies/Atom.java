/*
 * Wraps an int atom reference; kParentIsContainer holds 0.
 */
package quicktime.std.movies;

public final class Atom {
	public static final Atom kParentIsContainer = new Atom(0);
	private int atom;
	public Atom(int atom) {
		this.atom = atom;
	}
	
	public int getAtom() {
		return atom;
	}
}
