package xmp.option;

import com.adobe.internal.xmp.XMPException;

/**
 * Options for serializing, with padding, newline and indentation settings.
 */
public final class SerializeOptions extends Options
{

	public int padding = 2048;
	
	public String newline = "\n";
	
	public String indent = "  ";
	
	public int indentLevel = 0;
	
	/**
	 * Constructor for <code>SerializeOptions</code> with given options value.
	 * @param options an integer with all the inital property options
	 * @throws XMPException Thrown if there is a mismatch of property options.
	 */
	public SerializeOptions(int options) throws XMPException {
		super(options);
	}

	/**
	 * Empty constructor for <code>SerializeOptions</code> with default values.
	 */
	public SerializeOptions() {
		super();
	}
	
	@Override
	public Object clone()
	{
		try
		{
			// Rebuilding from options re-runs validation. If the current bits fail it, null is
			// returned instead of a copy.
			SerializeOptions clone = new SerializeOptions(options);
			clone.indentLevel = indentLevel;
			clone.indent = indent;
			clone.newline = newline;
			clone.padding = padding;
			return clone;
		}
		catch (XMPException e)
		{
			return null;
		}
	}
	

	/**
	 * @return Returns the encoding.
	 */
	public String getEncoding()
	{
		// The low two bits select the encoding: 2 gives UTF-16BE, 3 gives UTF-16LE, and 0 or 1
		// give UTF-8.
		boolean utf16BE = (options & 3) == 2;
		if (utf16BE)
		{
			return "UTF-16BE";
		}
		boolean utf16LE = (options & 3) == 3;
		if (utf16LE)
		{
			return "UTF-16LE";
		}
		// default: UTF8
		return "UTF-8";
	}

	/**
	 * @return Returns the useCompactFormat.
	 */
	public boolean isUseCompactFormat()
	{
		return hasOption(64);
	}

	/**
	 * @return Returns the omitPacketWrapper.
	 */
	public boolean isOmitPacketWrapper()
	{
		return hasOption(16);
	}

	/**
	 * 13168 is 0x3370. With 3 the full mask is 0x3373.
	 */
	@Override
	public int getValidMask() {
		// with the two encoding bits that getEncoding reads
		return 	13168 | 3;
	}
	
}
