package quicktime.std.sg;

/**
 * The name of a channel's data source and the script of that name.
 *
 * @see SGChannel#getDataSourceName
 */
public final class SGDataSourceInfo
{
	private String name;
	private int scriptTag;

	SGDataSourceInfo(String name, int scriptTag)
	{
		this.name = name;
		this.scriptTag = scriptTag;
	}

	/** Returns the name of the data source. */
	public String getName()
	{
		return name;
	}

	/** Returns the script code of the name. */
	public int getScriptTag()
	{
		return scriptTag;
	}
}
