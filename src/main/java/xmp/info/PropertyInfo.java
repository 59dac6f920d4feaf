package xmp.info;

import xmp.option.ArrayOptions;

/**
 * Describes a property by namespace, prefix, name and array option flags.
 */
public interface PropertyInfo {

	/**
	 * @return Returns the namespace. 
	 */
	public String getNamespace();

	/**
	 * @return Returns the prefix.
	 */
	public String getPrefix();

	/**
	 * @return Returns the name.
	 */
	public String getName();

	/**
	 * @return Returns the option flags.
	 */
	public ArrayOptions getOptions();
}
