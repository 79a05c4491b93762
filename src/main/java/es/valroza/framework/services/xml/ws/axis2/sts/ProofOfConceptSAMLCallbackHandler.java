/*
 * Answers Rahas SAML callbacks with fixed test values. For attribute callbacks it logs the
 * requesting principal and the attributes already on the callback, then adds one hard-coded
 * attribute; for name-identifier callbacks it replaces the identifier with a fixed one. Other
 * callback types are left untouched.
 */
package es.valroza.framework.services.xml.ws.axis2.sts;

import java.security.Principal;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rahas.RahasData;
import org.apache.rahas.impl.util.SAMLAttributeCallback;
import org.apache.rahas.impl.util.SAMLCallback;
import org.apache.rahas.impl.util.SAMLCallbackHandler;
import org.apache.rahas.impl.util.SAMLNameIdentifierCallback;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;

/**
 * 
 * Custom Callback Handler for SAML responses returned from Proof of Concept STS
 * 
 */
public class ProofOfConceptSAMLCallbackHandler implements SAMLCallbackHandler {

	private static Log log = LogFactory.getLog(ProofOfConceptSAMLCallbackHandler.class);

	public void handle(SAMLCallback samlCallback) throws SAMLException {

		SAMLAttributeCallback samlAC = null;
		SAMLAttribute[] attribs = null;
		SAMLAttribute attribute = null;
		RahasData reqData = null;
		Iterator it = null;
		String userIdentifier = null;

		if (samlCallback.getCallbackType() == SAMLCallback.ATTR_CALLBACK) {
			// The cast relies on the callback type check just above.
			samlAC = (SAMLAttributeCallback) samlCallback;
			reqData = samlAC.getData();

			// get principal to construct username
			Principal principalUserData = reqData.getPrincipal();
			// The request data must carry a principal; its name is used only for logging here.
			userIdentifier = principalUserData.getName();

			log.debug("User Identifier: " + userIdentifier);

			attribs = samlAC.getAttributes();

			// Values of the attributes already present are written to standard output, not to the
			// log.
			for (int i = 0; i < attribs.length; i++) {
				log.debug("Attribute Name: " + attribs[i].getName());
				log.debug("Attribute Namespace: " + attribs[i].getNamespace());

				it = attribs[i].getValues();
				while (it.hasNext()) {
					System.out.println("Attribute value(s): " + it.next());
				}
			}

			/*
			 * creating a new SAMLAttribute with custom values for the
			 * <saml1:Attribute> element <saml1:Attribute AttributeName="Name"
			 * AttributeNamespace=
			 * "https://sts.example/saml/attrns">
			 * <saml1:AttributeValue>Custom/testPoC</saml1:AttributeValue>
			 * <!-- Hard-coded value of "Custom/testPoC" for PoC--> </saml1:Attribute>
			 */
			attribute = new SAMLAttribute("Name",
					"https://sts.example/saml/attrns",
					null, -1L, Arrays.asList(new String[] { "Custom/testPoC" }));

			// adding the SAMLAttribute
			samlAC.addAttributes(attribute);
		} else if (samlCallback.getCallbackType() == SAMLCallback.NAME_IDENTIFIER_CALLBACK) {
			SAMLNameIdentifierCallback cb = (SAMLNameIdentifierCallback) samlCallback;

			// Replaces whatever identifier the callback carried: a fixed name, no name qualifier,
			// and the SAML 1.1 email-address format.
			SAMLNameIdentifier nameId = new SAMLNameIdentifier("testPoC", null,
					"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
			cb.setNameId(nameId);
		}
	}
}
