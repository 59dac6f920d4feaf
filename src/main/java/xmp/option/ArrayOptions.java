package xmp.option;

import com.adobe.internal.xmp.XMPException;

/**
 * An option set with its own mask of valid bits.
 */
public final class ArrayOptions extends Options
{
	/**
	 * Empty constructor for <code>ArrayOptions</code>
	 */
	public ArrayOptions()
	{
		super();
	}
	
	/**
	 * Constructor for <code>ArrayOptions</code> with given options value.
	 * @param options an integer with all the inital property options
	 * @throws XMPException Thrown if there is a mismatch of property options.
	 */
	public ArrayOptions(int options) throws XMPException
	{
		super(options);
	}
	
	@Override
	public int getValidMask()
	{
		// 7680 is 0x1E00, the bits 0x200, 0x400, 0x800 and 0x1000. Any other bit makes the int
		// constructor throw.
		return 7680;
	}
}
