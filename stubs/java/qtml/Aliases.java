package qtml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Alias Manager. An alias record is a handle: userType (4
 * bytes, 0), aliasSize (2 bytes), then the full path of its file as a Pascal
 * string. An alias file is what Linux has in its place, a symbolic link.
 */
public final class Aliases {
	private Aliases() {
	}

	/** Returns the path that an alias record names. */
	static String path(int alias) {
		return path(Memory.handleBytes(alias));
	}

	/** Returns the path that the bytes of an alias record name. */
	static String path(byte[] b) {
		return b.length < 7 ? "" : new String(b, 7, Math.min(b[6] & 0xff, b.length - 7), StandardCharsets.ISO_8859_1);
	}

	/** Makes an alias record of the file an FSSpec names. */
	public static short QTNewAlias(byte[] fsSpec, int[] alias, byte minimal) {
		int len = fsSpec[6] & 0xff;
		alias[0] = Memory.newHandle(7 + len);
		byte[] b = new byte[7 + len];
		MovieFiles.put(b, 4, 2, b.length);
		System.arraycopy(fsSpec, 6, b, 6, len + 1);
		Memory.write(Memory.deref(alias[0]), b, 0, b.length);
		return 0;
	}

	/** Fills an FSSpec with the file an alias record names; fnfErr (the spec filled) if it is gone. */
	public static short ResolveAlias(byte[] fromFile, int alias, byte[] fsSpec, byte[] wasChanged) {
		if (Memory.handleSize(alias) < 7)
			return -50;
		String path = path(alias);
		Files.spec(path, fsSpec);
		if (wasChanged != null)
			wasChanged[0] = 0;
		return new File(path).exists() ? (short)0 : Files.fnfErr;
	}

	/**
	 * Resolves an alias file (a symbolic link) in place to the file it points to,
	 * and on through a chain of them if asked; fnfErr if the file is gone.
	 */
	public static short ResolveAliasFile(byte[] fsSpec, byte resolveChains, byte[] isFolder, byte[] wasAliased) {
		File f = new File(Files.path(fsSpec));
		wasAliased[0] = (byte)(java.nio.file.Files.isSymbolicLink(f.toPath()) ? 1 : 0);
		try {
			if (wasAliased[0] != 0)
				f = resolveChains != 0 ? f.toPath().toRealPath().toFile()
						: f.toPath().resolveSibling(java.nio.file.Files.readSymbolicLink(f.toPath())).toFile();
		} catch (IOException e) {
			return Files.fnfErr;
		}
		Files.spec(f.getPath(), fsSpec);
		isFolder[0] = (byte)(f.isDirectory() ? 1 : 0);
		return f.exists() ? (short)0 : Files.fnfErr;
	}
}
