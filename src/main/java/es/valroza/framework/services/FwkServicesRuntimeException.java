package es.valroza.framework.services;

import java.util.Map;

/**
 * Specific unchecked Exception who represent an error of the library or its
 * configuration.
 **/
public class FwkServicesRuntimeException extends RuntimeException implements
		IFwkServicesException {

	/**
	 * Serial unique Id
	 */
	private static final long serialVersionUID = 6480271359218837402L;

	/**
	 * Code that represent an exception. Based in Codes defines on every library that use this Exception.
	 **/
	private String errorCode = null;

	/**
	 * Contains the parameters of the message
	 */
	private Map<String, String> messageParameters;

	/**
	 * Return the map of parameters of message to print
	 * 
	 * @return {@link Map<String,String>} Parameters of messages
	 */
	public Map<String, String> getMessageParameters() {
		return messageParameters;
	}

	/**
	 * Store the message parameters to print it
	 * 
	 * @param messageParameters
	 *            {@link Map<String,String>} parameters
	 */
	public void setMessageParameters(Map<String, String> messageParameters) {
		this.messageParameters = messageParameters;
	}

	/**
	 * Return the message code asociate with this class.
	 * 
	 * @return Code.
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Constructor.
	 **/
	public FwkServicesRuntimeException(Throwable cause, String errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

}
