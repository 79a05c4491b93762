package es.valroza.framework.services;

/**
 * Contains the codes of Base Exception.
 **/
public interface CFwkServicesBaseCodes {

	/**
	 * Message Parameter to get name of element wrong for message printing.
	 **/
	public static final String FWS_MESSAGEPARAM_QNAME = "QName";
	/**
	 * Message Parameter to get number of elements for message printing.
	 **/
	public static final String FWS_MESSAGEPARAM_NUMBER = "Number";
}
