package xmp.path;

/**
 * The segment within a {@link XmpPath}.
 */
public class PathSegment
{
	/** the segment kind */
	public int kind;

	/** the name */
	public String name;

	public int offset;

	public boolean isAlias;

	/**
	 * @param name
	 *          the name
	 * @param kind
	 *          the kind
	 */
	public PathSegment(final String name, final int kind)
	{
		this.name = name;
		this.kind = kind;
	}

	/**
	 * @return Returns the {@link #name} of the segment, whatever its kind.
	 */
	@Override
	public String toString()
	{
		// Every kind, including any unlisted one, returns the name unchanged.
		switch (kind)
		{
			case 1:
			case 2:
			case 3:
			case 4:
				return name;

			case 5:
			case 6:
			default:
				return name;
		}
  }

}
