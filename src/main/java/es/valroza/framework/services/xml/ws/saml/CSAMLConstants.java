/*
 * Names for the SAML 1.x assertion namespace, elements and attributes used in XPath queries and
 * missing-element errors, plus keys for the validation parameter map: the time-to-live setting in
 * milliseconds and the slot where the validator returns the signing certificate.
 */
package es.valroza.framework.services.xml.ws.saml;

public interface CSAMLConstants {
	public static final String SAML_NSURI = "urn:oasis:names:tc:SAML:1.0:assertion";
	public static final String SAML_ELEM_ASSERTION = "Assertion";
	public static final String SAML_ELEM_ATTRIBUTESTATEMENT = "AttributeStatement";
	public static final String SAML_ELEM_ATTRIBUTEVALUE = "AttributeValue";
	public static final String SAML_ATTRIB_ISSUEINSTANT = "IssueInstant";
	public static final String SAML_ELEM_CONDITIONS = "Conditions";
	public static final String SAML_ATTRIB_NOTBEFORE = "NotBefore";
	public static final String SAML_ATTRIB_NOTONORAFTER = "NotOnOrAfter";
	public static final String SAML_CONFIGURATION_TIMETOLIVE = "TimeToLive";
	public static final String SAML_ASSERTIONSIGNATURECERTIFICATE = "AssertionSignatureUsedCertificate";
}
