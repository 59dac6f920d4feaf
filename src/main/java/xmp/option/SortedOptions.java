package xmp.option;

/**
 * An option set with its own mask of valid bits.
 */
public final class SortedOptions extends Options
{

	/**
	 * Empty constructor, sets the option bits 8 and 16.
	 */
	public SortedOptions()
	{
		// 24 is 8 | 16, both within the mask 61 (0x3D), so isSorted is true by default.
		setOption(24, true );
	}

	/**
	 * @return Returns true if option bit 8 is set.
	 */
	public boolean isSorted()
	{
		return hasOption(8);
	}

	@Override
	public int getValidMask()
	{
		// 61 is 0x3D, the bits 0x1, 0x4, 0x8, 0x10 and 0x20.
		return 61;
	}

}
