package es.valroza.framework.services.xml.dsig;

/**
 * Contains the error codes for XML Digital Signature facility.
 */
public interface CDSigErrorCodes {

	/**
	 * These are used as the error code of the business exceptions the signature validator throws.
	 */
	String DSIG_INVALIDSIGNATURE = "DSI.0001";
	String DSIG_UNEXPECTEDNUMBEROFX509ELEMENTS = "DSI.0002";
	String DSIG_INVALIDCERTIFICATE = "DSI.0004";
	String DSIG_UNKNOWNCERTIFICATE = "DSI.0005";
}
