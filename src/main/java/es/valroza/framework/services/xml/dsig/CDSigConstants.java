package es.valroza.framework.services.xml.dsig;

/**
 * 
 * Common String constants used for working with the XML Digital Signature
 * stuff.
 */
public interface CDSigConstants {

	/* Common constants as seen in WebService specifications */
	String DSIG_NSURI = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * This is matched together with DSIG_NSURI. An element called Signature in any other namespace
	 * is not found.
	 */
	String DSIG_ELEM_SIGNATURE = "Signature";

	/* Property for defining the JSR 105 basic algorithms provider. */

	/**
	 * Property for JSR 105 configuration to determine default dsig provider
	 * impl. This is a system property name.
	 */
	String DSIG_JSR105_PROVIDERPROPERTY = "jsr105Provider";

	/** Default JSR 105 digital signature implementation provider */
	String DSIG_JSR105_DEFAULTPROVIDER = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";

	/** Default JSR 105 DOM Mechanism used as DSIG framework */
	String DSIG_JSR105_DOMMECHANISMTYPE = "DOM";

	/* Configuration source relevant entries */
	/**Property for the certificate alias*/
	String DSIG_CERTIFICATE_ALIAS = "Alias";
	
	/**Property for the certificate distinguished name*/
	String DSIG_CERTIFICATE_DISTINGUISHEDNAME = "Common Name";
	
	String DSIG_CRYPTO = "Crypto";

}
