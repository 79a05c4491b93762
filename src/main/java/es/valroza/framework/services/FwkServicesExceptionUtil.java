package es.valroza.framework.services;

import java.util.HashMap;
import java.util.Map;

/**
 * Util for FWS Exception Control.
 **/
public class FwkServicesExceptionUtil {

	/**
	 * Return a Exception based on parameter.
	 * 
	 * @param isBusinessException
	 *            {@link Boolean} is a business exception to create
	 * @param cause
	 *            {@link Throwable} cause to be container in Exception
	 * @param errorCode
	 *            {@link String} Error code
	 * @param params
	 *            {@link Map<String>} Values to container in exception
	 * @return {@link IFwkServicesException} Concrete exception
	 **/
	public static IFwkServicesException getFwkServicesException(boolean isBusinessException,
			Throwable cause, String errorCode, Map<String,String> params) {

		// Both concrete types implement IFwkServicesException, and callers cast the result back to
		// the type they asked for.
		IFwkServicesException ise;
		if (isBusinessException) {
			ise = new FwkServicesBusinessException(cause, errorCode);
		} else {
			ise = new FwkServicesRuntimeException(cause, errorCode);
		}
		// An empty map is not stored, so such an exception reports null message parameters.
		if (params == null || params.size() > 0) {
			ise.setMessageParameters(params);
		}
		return ise;
	}

	/**
	 * Return a Exception based on parameter.
	 * 
	 * @param cause
	 *            {@link Throwable} cause to be container in Exception
	 * @param errorCode
	 *            {@link String} Error code
	 * @param params
	 *            Values to container in exception
	 * @return {@link Exception} Concrete exception
	 **/
	public static FwkServicesRuntimeException getFwkServicesRuntimeException(
			Throwable cause, String errorCode, String... params) {
		// This cast cannot fail, because passing false always builds a
		// FwkServicesRuntimeException.
		return (FwkServicesRuntimeException) getFwkServicesException(false, cause,
				errorCode, params);
	}

	/**
	 * Return a Exception based on parameter.
	 * 
	 * @param cause
	 *            {@link Throwable} cause to be container in Exception
	 * @param errorCode
	 *            {@link String} Error code
	 * @param params
	 *            Values to container in exception
	 * @return {@link Exception} Concrete exception
	 **/
	public static FwkServicesBusinessException getFwkServicesBusinessException(Throwable cause,
			String errorCode, String... params) {
		// This cast holds, because passing true always builds a FwkServicesBusinessException.
		return (FwkServicesBusinessException) getFwkServicesException(true, cause,
				errorCode, params);
	}

	/**
	 * Return a Exception based on parameter.
	 * 
	 * @param isBusinessException
	 *            {@link Boolean} is a business exception to create
	 * @param cause
	 *            {@link Throwable} cause to be container in Exception
	 * @param errorCode
	 *            {@link String} Error code
	 * @param params
	 *            Values to container in exception, as alternating key/value pairs
	 * @return {@link Exception} Concrete exception
	 **/
	public static IFwkServicesException getFwkServicesException(boolean isBusinessException,
			Throwable cause, String errorCode, String... params) {

		// The map stays null only when the varargs array itself is null. Calling with no varargs
		// gives an empty map.
		Map<String, String> msgParamMap = null;

		if (params != null) {
			msgParamMap = new HashMap<String, String>();
			String key = null;
			int counter = 0;
			// Even positions are keys and odd positions are values, so ("QName", "Signature")
			// becomes {QName=Signature}. A trailing key without a value is dropped. A repeated key
			// keeps its last value. A single (String) null gives an empty map.
			for (String param : params) {
				if (counter % 2 == 0) {
					key = param;
				} else {
					msgParamMap.put(key, param);
				}
				counter++;
			}
		}
		return getFwkServicesException(isBusinessException, cause, errorCode, msgParamMap);
	}
}
