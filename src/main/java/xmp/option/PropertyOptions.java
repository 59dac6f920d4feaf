package xmp.option;

import com.adobe.internal.xmp.XMPError;
import com.adobe.internal.xmp.XMPException;

/**
 * This class customizes the <code>Options</code> for properties.
 */
public final class PropertyOptions extends Options
{

	/**
	 * Empty constructor for <code>PropertyOptions</code>
	 */
	public PropertyOptions()
	{
		// empty
	}

	@Override
	public void validateOptions( int options ) throws XMPException
	{
		// Bits 0x100 (struct) and 0x200 (array) cannot both be set. Bit 2 (URI) cannot combine
		// with either.
		if ((options & 0x100) > 0 && (options & 0x200) > 0)
		{
			throw new XMPException("IsStruct and IsArray options are mutually exclusive", XMPError.BADOPTIONS);
		}
		else if ((options & 2) > 0 && (options & 0x300) > 0)
		{
			throw new XMPException("Structs and arrays can't have \"value\" options", XMPError.BADOPTIONS);
		}
	}

	public boolean isQualifier()
	{
		return hasOption(32);
	}

	public boolean isArray()
	{
		return hasOption(512);
	}

	public boolean isArrayAltText()
	{
		return hasOption(4096);
	}

	public boolean isArrayAlternate()
	{
		return hasOption(2048);
	}

	public boolean isStructOrArray()
	{
		return ( options & 0x300 ) > 0;
	}

	public boolean isSchemaNode()
	{
		// Integer.MIN_VALUE is the sign bit. hasOption tests != 0, so it is found, whereas a "> 0"
		// test would miss it.
		return hasOption(Integer.MIN_VALUE);
	}

	public boolean isStruct()
	{
		return hasOption(256);
	}

	public boolean isUri()
	{
		return hasOption(2);
	}

	public void mergeWith( PropertyOptions options ) throws XMPException
	{
		if( options != null )
		{
			// The merged value is validated before assignment, so on an exception this.options
			// keeps its old value.
			int mergedValue = this.options | options.options;
			setOptions( mergedValue );
			this.options = mergedValue;
		}
	}

	/**
	 * Constructor for <code>PropertyOptions</code> with given options value.
	 * @param options an integer with all the inital property options
	 * @throws XMPException Thrown if there is a mismatch of property options.
	 */
	public PropertyOptions( final int options) throws XMPException
	{
		super(options);
	}

	@Override
	public int getValidMask()
	{
		// This is 0xC0001FF2: the two top bits plus 0x1FF2. Bits 0x1, 0x4 and 0x8 are rejected.
		return	-1073733646;
	}

}
