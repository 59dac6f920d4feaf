package xmp.option;

import com.adobe.internal.xmp.XMPError;
import com.adobe.internal.xmp.XMPException;

/**
 *	Base class for a set of option bits.
 */
public abstract class Options
{
	/** internal value for options */
	public int	options	= 0;

	/**
	 * Empty constructor, sets all options to <code>false</code>.
	 */
	public Options() {
		super();
	}

	/**
	 * Constructor for given value.
	 *
	 * @param options an integer with all the inital property options
	 * @throws XMPException Options are not consistent
	 */
	public Options( int options ) throws XMPException
	{
		super();
		// getValidMask is virtual and called from here, so overrides must not depend on subclass
		// fields, which are not yet set.
		setOptions( options );
		setOptions( options );
		this.options = options;
	}

    /**
     * Validates only and stores nothing. Callers assign options themselves, after this returns
     * without throwing.
     */
    public final void setOptions( final int options ) throws XMPException
	{
	    // keep in mind that Java does not have unsigned integers
	    final int valid = getValidMask(); // get valid options for instance type
        final int invalid = options & ~valid; // are there any invalid options?
	    // For example, with mask 0x3D and value 0x42, invalid is 0x42 & ~0x3D = 0x42, so an
	    // exception names 0x42.
	    if ( invalid != 0 )
	    {
	    	throw new XMPException( "The option bit(s) 0x" + Integer.toHexString( invalid ) + " are invalid!", XMPError.BADOPTIONS );
	    }
	    
        // do any verification: will throw an Exception if not successful
        // (may be overwritten in sub-classes)
	    validateOptions( options );
	}

	/**
	 * @param optionBit a single option to check
	 * @return <em>true</em> if the optionBit is set.
	 */
	public boolean hasOption(int optionBit)
	{
		// True if any bit of optionBit is set. The != 0 test also works for the sign bit.
		return (options & optionBit) != 0;
	}

	/**
	 * @param optionBit an option bit
	 * @param value is set (<em>true</em>) or not (<em>false</em>)?
	 */
	public void setOption(final int optionBit, final boolean value)
	{
		// Sets or clears bits without the valid-mask check or validateOptions. Only setOptions
		// applies those.
		options = value ? (options | optionBit) : (options & (~optionBit));
	}

	/**
	 * Compares two {@link Options} and returns <em>true</em> if
	 * they have the same {@link #options} value.
	 */
	public boolean equals( Object other )
	{
		return options == ( (Options) other ).options;
	}

	/**
	 * @return Returns the option value as hashCode.
	 */
	public int hashCode()
	{
		return options;
	}

	/**
	 * @return Returns the current option value as a string.
	 */
	public String toString()
	{
		return "0x" + Integer.toHexString( options );
	}

	/**
	 * Checks the options for consistency; does nothing unless overridden in a sub-class.
	 *
	 * @param options an integer with all the inital property options
	 * @throws XMPException if the options are not consistent
	 */
	public void validateOptions(int options) throws XMPException
	{
		// can be overwritten
	}

	/**
	 * @return Returns the mask of valid option bits.
	 */
	public abstract int getValidMask();
}
