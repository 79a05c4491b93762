package es.valroza.framework.services;

import java.util.Map;

/**
 * Specific Exception who represent an business error.
 **/
public class FwkServicesBusinessException extends Exception implements
		IFwkServicesException {

	/**
	 * Serial unique Id
	 */
	private static final long serialVersionUID = -1345218543616729930L;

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
		// Returns the stored map itself, so a caller that changes it changes what this exception
		// reports. It is null until set.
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
	 * Set the message code asociate with this class.
	 * 
	 * @param errorCode
	 *            Code.
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Constructor.
	 **/
	public FwkServicesBusinessException(String errorCode) {
		// No message or cause is given, so getMessage() returns null and only the error code
		// identifies the failure.
		this.errorCode = errorCode;
	}

	/**
	 * Constructor.
	 **/
	public FwkServicesBusinessException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Constructor.
	 **/
	public FwkServicesBusinessException(Throwable cause, String errorCode) {
		// Throwable(Throwable) uses cause.toString() as the message when the cause is not null.
		super(cause);
		this.errorCode = errorCode;
	}

	/**
	 * Constructor.
	 **/
	public FwkServicesBusinessException(String message, Throwable cause,
			String errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

}
