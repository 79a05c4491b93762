package es.valroza.framework.services;

/**
 * Contains the codes of Base Exception.
 **/
public interface CFwkServicesErrorCodes {

	
	/**
	 * Base error for every error produce by FWS Services
	 */
	public static final String LIBRARY_ERROR = "FWS.0001";
	
	/**
	 * Error produce if the Element is wrong or isn't present
	 */
	public static final String WRONGPARAMETER_MISSINGELEMENT = "FWS.0002";
	
	/**
	 * Error produce if Services aren't properly configurated
	 */
	public static final String CONFIGURATION_ERROR = "FWS.0003";
}
