/*
 * Reads values out of a SAML assertion DOM element with JXPath queries: an attribute value
 * selected by attribute name and namespace, or the Base64 text of the certificate in the
 * assertion's signature KeyInfo. Only SAML 1.1 is handled; any other version throws
 * UnsupportedOperationException. A path that matches nothing yields null instead of an exception.
 * The getSAML11 methods fix the version argument to SAML11.
 */
package es.valroza.framework.services.xml.ws.saml;

import es.valroza.framework.services.xml.dsig.CDSigConstants;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathNotFoundException;
import org.w3c.dom.Element;

public abstract class SAMLAttributeValueExtractor {
    public static String getValue(String attrName, String attrNameSpecifier, Element samlAssertionElem, ESAMLVersion version) {
        // The query runs relative to the given element, and the leading // searches the document
        // containing it.
        JXPathContext context = JXPathContext.newContext(samlAssertionElem);
        if (version == ESAMLVersion.SAML11) {
        	// SAML 1.1 utiliza el mismo namespace de "assertion" que SAML 1.0.
        	context.registerNamespace("saml", CSAMLConstants.SAML_NSURI);
        	// los valores se pasan como variables para no componerlos dentro de la expresión XPath
        	context.getVariables().declareVariable("attrName", attrName);
        	context.getVariables().declareVariable("attrNameSpecifier", attrNameSpecifier);
			try {
				// The attribute must match on both AttributeName and AttributeNamespace; a match
				// on the name alone is not enough.
				return (String) context.getValue("//saml:AttributeStatement/saml:Attribute[@AttributeName=$attrName"
						+ " and @AttributeNamespace=$attrNameSpecifier]/saml:AttributeValue");
			} catch (JXPathNotFoundException e) {
				return null;
			}
		} else {
			throw new UnsupportedOperationException("Support for " + version.getName() + " not yet implemented");
		}
	}

	public static String getSAML11Value(String attrName, String attrNamespace, Element samlAssertionElem) {
		return getValue(attrName, attrNamespace, samlAssertionElem, ESAMLVersion.SAML11);
	}

	public static String getSAMLCertificate(Element samlAssertionElem, ESAMLVersion version) {
		JXPathContext context = JXPathContext.newContext(samlAssertionElem);
		if (version == ESAMLVersion.SAML11) {
			context.registerNamespace("saml", CSAMLConstants.SAML_NSURI);
			context.registerNamespace("dsig", CDSigConstants.DSIG_NSURI);
			try {
				// descendant-or-self allows either the Assertion element itself or an element
				// containing it to be passed in.
				return (String) context
				        .getValue("descendant-or-self::saml:Assertion/dsig:Signature/dsig:KeyInfo/dsig:X509Data/dsig:X509Certificate");
			} catch (JXPathNotFoundException e) {
				return null;
			}
		} else {
			throw new UnsupportedOperationException("Support for " + version.getName() + " not yet implemented");
		}		
	}
	public static String getSAML11Certificate(Element samlAssertionElem) {
		return getSAMLCertificate(samlAssertionElem, ESAMLVersion.SAML11);
	}
}
