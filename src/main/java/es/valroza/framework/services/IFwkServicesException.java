package es.valroza.framework.services;

import java.util.Map;

/**
 * Interface for standard SR Exceptions. Define a required method to provide a
 * correct error code.
 * @see {@link CFwkServicesErrorCodes} for the list of Error Codes defined
 **/
public interface IFwkServicesException{
	
	/**
	 * Return the map of parameters of message to print
	 * 
	 * @return {@link Map<String,String>} Parameters of messages
	 */
	public Map<String, String> getMessageParameters();
	
	/**
	 * Store the message parameters to print it
	 * 
	 * @param messageParameters
	 *            {@link Map<String,String>} parameters
	 */
	public void setMessageParameters(Map<String,String> messageParameters);
	
	/**
	 * Return the code of Exception
	 * @see {@link CFwkServicesErrorCodes} for the list of Error Codes defined
	 * @return {@link String} Code of exception
	 */
	public String getErrorCode();

	
}
