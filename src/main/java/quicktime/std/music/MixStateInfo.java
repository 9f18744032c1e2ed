/*
 * Holds one part's number, volume, balance and flags as public fields; only code in this package
 * can construct it.
 */
package quicktime.std.music;

public class MixStateInfo {
	public int partNumber;

	public float volume, balance;

	public int flags;

	MixStateInfo(int p, float v, float b, int f) {
		partNumber = p;
		volume = v;
		balance = b;
		flags = f;
	}

	public String toString() {
		return getClass().getName() + "[partNumber=" + partNumber
				+ ",volume=" + volume + ",balance=" + balance
				+ ",flags=" + flags + "]";
	}
}
