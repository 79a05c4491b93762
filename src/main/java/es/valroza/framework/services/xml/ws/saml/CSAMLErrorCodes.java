/*
 * Error codes for assertions that fail the schema check or time window.
 */
package es.valroza.framework.services.xml.ws.saml;

public interface CSAMLErrorCodes {
	public static final String SAML_VALIDATION_NOTSPECCOMPLIANT = "SAM.0001";
	public static final String SAML_VALIDATION_TICKETTIMINGINVALID = "SAM.0002";
}
