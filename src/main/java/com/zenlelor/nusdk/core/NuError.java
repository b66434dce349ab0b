package com.zenlelor.nusdk.core;

/**
 * NuError is modelled on Cocoa's NSError, to provide developers with 
 * information about an error condition that happened internally 
 * in the NuSDK.
 */
public class NuError extends NuEvent
{
	/**
	 * Code for specific errors within a particular domain.
	 */
	protected int code;

	/**
	 * Error name
	 */
	protected String name;
	
	/**
	 * Error domain (subcategory).
	 * Used to separate different types of errors into categories (HTTP, Parse, XML etc.)
	 */
	protected int domain;
	
	/**
	 * Error domain name (subcategory).
	 * Used to separate different types of errors into categories (HTTP, Parse, XML etc.)
	 */
	protected String domainName;
	
	/**
	 * Short description of the error.
	 */
	protected String description;
	
	/**
	 * Optional description for specific internal details.
	 */
	protected String details;
	
	/**
	 * Bits reserved for the code in getUniqueCode. Domain 0x03 with code 0x05 gives 0x0305. A code
	 * of 256 or more overlaps the domain bits, so the combined value is then no longer unique.
	 */
	private static int codeLengthInBits = 8;
	
	/**
	 * Constructor. Creates a NuError with default code and domain values.
	 */
	public NuError()
	{
		// Leaves code and domain at 0 and every string field null.
		super(eEventType.Error);
	}
	
	/**
	 * Constructor. Creates a NuError.
	 */
	public NuError(int errCode, String errName, int errDomain, String errDomainName, String errDescription)
	{
		super(eEventType.Error);
		
		code = errCode;
		name = errName;
		domain = errDomain;
		domainName = errDomainName;
		description = errDescription;
	}
	
	/**
	 * Constructor for a module's error family: the module is the domain, and details tell of this
	 * occurrence.
	 */
	protected NuError(int errCode, String errName, Config.eNuModule module, String errDescription, String errDetails)
	{
		this(errCode, errName, module.getId(), module.getName(), errDescription);
		details = errDetails;
	}
	
	/**
	 * Accessor.
	 * @return error code
	 */
	public int getCode()
	{
		return code;
	}
	
	/**
	 * Accessor.
	 * @return Short description of the error.
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Accessor.
	 * @return Optional description for specific internal details.
	 */
	public String getDetails()
	{
		return details;
	}
	
	/**
	 * Accessor.
	 * @return Error domain (subcategory).
	 */
	public int getDomain()
	{
		return domain;
	}
	
	/**
	 * Accessor.
	 * @return Error Domain Name
	 */
	public String getDomainName()
	{
		return domainName;
	}
	
	/**
	 * Accessor.
	 * @return Error Name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Accessor.
	 * @return Error code combined with the domain, for lookup purposes.
	 */	
	public int getUniqueCode()
	{
		// shift domain up by codeLengthInBits and combine it with the error code
		return ((code) | (domain << codeLengthInBits));
	}
	
	/**
	 * Mutator. Sets optional description for specific internal details.
	 * @param errDetails
	 */
	protected void setDetails(String errDetails)
	{
		details = errDetails;
	}
	
	/**
	 * Prints info about this error.
	 */
	@Override public String toString()
	{
		// %02x and %04x pad to at least two and four hex digits but never truncate. A null details
		// value prints as "null".
		return String.format("Domain: #0x%02x '%s'.\nError: #0x%04x '%s'.\nDescription: %s\nDetails: %s \n", domain, domainName, code, name, description, details);
	}
	
	/**
	 * Prints short info about this error.
	 */
	public String toStringShort()
	{
		return String.format("Domain: #0x%02x '%s'.\nError: #0x%04x '%s'", domain, domainName, code, name);
	}
}
