package quicktime.std.movies;

/**
  An international string read from an atom container: the text
  and its language tag.
*/
public final class IStringInfo {
	private String string;
	private short language;

	IStringInfo(String string, short language) {
		this.string = string;
		this.language = language;
	}

	/**
	*	The text.
	*/
	public String getString() {
		return string;
	}

	/**
	*	The language tag of the text.
	*/
	public short getLanguage() {
		return language;
	}
}
