/*
 * Bundles a synth type, name, connections and component in public fields; toString needs mc to be
 * non-null and shows synthType as OSType text.
 */
package quicktime.std.music;

import quicktime.util.QTUtils;

public class MusicComponentInfo {
	
	public int synthType;

	public String name;

	public SynthesizerConnections connections;

	public MusicComponent mc;

	public String toString() {
		return getClass().getName() + "[snythType="
				+ QTUtils.fromOSType(synthType) + ",name=" + name
				+ ",connections=" + connections + ",mc="
				+ mc.toString() + "]";
	}
}
