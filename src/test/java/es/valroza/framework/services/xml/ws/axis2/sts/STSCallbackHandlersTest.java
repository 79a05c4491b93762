/*
 * clientRequest builds a UsernameToken header in a DOM envelope and processes it with WSS4J. It
 * stores the results in a fresh Axis2 message context whose body is a WS-Trust Issue request, and
 * wraps that context in RahasData. The attribute handlers fill SAMLAttributeCallback objects,
 * which attributes() flattens into namespace#name keys. The password handler is checked usage by
 * usage.
 */
package es.valroza.framework.services.xml.ws.axis2.sts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import es.valroza.framework.services.xml.XMLUtilTest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.rahas.RahasData;
import org.apache.rahas.impl.util.SAMLAttributeCallback;
import org.apache.rahas.impl.util.SAMLNameIdentifierCallback;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.handler.WSHandlerResult;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.junit.Test;
import org.opensaml.SAMLAttribute;
import org.w3c.dom.Document;

/**
 * The STS callback handlers on a real RahasData, whose principal comes from a UsernameToken that
 * WSS4J processed with ProofOfConceptUserPwCallbackHandler.
 */
public class STSCallbackHandlersTest {

	private static final String WST_NS = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

	/** The request of user "client": a WS-Trust Issue request with a UsernameToken. */
	private static RahasData clientRequest() throws Exception {
		Document soap = XMLUtilTest.parse("<soapenv:Envelope xmlns:soapenv="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body/>"
				+ "</soapenv:Envelope>");
		WSSecHeader secHeader = new WSSecHeader();
		secHeader.insertSecurityHeader(soap);
		WSSecUsernameToken usernameToken = new WSSecUsernameToken();
		usernameToken.setUserInfo("client", "apache");
		usernameToken.build(soap, secHeader);
		Vector<WSHandlerResult> results = new Vector<WSHandlerResult>();
		// The header is processed on the same document it was built in, with
		// ProofOfConceptUserPwCallbackHandler supplying the password to check; the engine's
		// results are wrapped with a null actor.
		results.add(new WSHandlerResult(null, new WSSecurityEngine().processSecurityHeader(soap, null,
				new ProofOfConceptUserPwCallbackHandler(), null)));

		SOAPFactory factory = OMAbstractFactory.getSOAP11Factory();
		SOAPEnvelope envelope = factory.getDefaultEnvelope();
		OMNamespace wst = factory.createOMNamespace(WST_NS, "wst");
		// The body holds a wst:RequestSecurityToken whose RequestType is the WS-Trust namespace
		// with /Issue appended.
		OMElement rst = factory.createOMElement("RequestSecurityToken", wst, envelope.getBody());
		factory.createOMElement("RequestType", wst, rst).setText(WST_NS + "/Issue");
		MessageContext msgCtx = new MessageContext();
		msgCtx.setEnvelope(envelope);
		// The processing results are attached under RECV_RESULTS before RahasData is created from
		// the context.
		msgCtx.setProperty(WSHandlerConstants.RECV_RESULTS, results);
		return new RahasData(msgCtx);
	}

	private static Map<String, String> attributes(SAMLAttributeCallback callback) {
		Map<String, String> values = new HashMap<String, String>();
		for (SAMLAttribute attribute : callback.getAttributes()) {
			Iterator<?> it = attribute.getValues();
			// Only the first value of each attribute is kept, and a later attribute with the same
			// namespace#name key replaces an earlier one.
			values.put(attribute.getNamespace() + "#" + attribute.getName(), (String) it.next());
		}
		return values;
	}

	@Test
	public void cfgHandlerWithShippedFiles() throws Exception {
		// With no file names set, the handler falls back to its shipped configuration, which must
		// give a UserId equal to the authenticated user, client.
		SAMLAttributeCallback callback = new SAMLAttributeCallback(clientRequest());
		new CfgSAMLAttributeCallbackHandler().handle(callback);
		assertEquals("client", attributes(callback).get("urn:es:valroza:saml:attributes#UserId"));
	}

	@Test
	public void cfgHandlerWithNamedFilesLooksUpValuesForUser() throws Exception {
		CfgSAMLAttributeCallbackHandler handler = new CfgSAMLAttributeCallbackHandler();
		// Named configuration and factory files replace the defaults; exactly two attributes must
		// result, a Role of admin for client and a Mail of mail.client.
		handler.setCfgName("test-saml.xml");
		handler.setFactoryCfgName("test-saml-factory.xml");
		SAMLAttributeCallback callback = new SAMLAttributeCallback(clientRequest());
		handler.handle(callback);
		Map<String, String> values = attributes(callback);
		assertEquals(2, values.size());
		assertEquals("admin", values.get("urn:example:roles#Role"));
		assertEquals("mail.client", values.get("urn:example:default#Mail"));

		// A configuration whose Role entry lacks a spec makes handle throw
		// IllegalArgumentException with a message listing the name, the ns and the null spec.
		handler.setCfgName("test-saml-incomplete.properties");
		try {
			handler.handle(new SAMLAttributeCallback(clientRequest()));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Incorrect spec: [name=Role|ns=urn:example:roles|spec=null]", e.getMessage());
		}
	}

	@Test
	public void proofOfConceptHandlerGivesFixedAttributeAndNameIdentifier() throws Exception {
		RahasData data = clientRequest();
		// For this request the handler yields the fixed attribute value Custom/testPoC and the
		// name identifier testPoC with no qualifier, not the authenticated client name.
		ProofOfConceptSAMLCallbackHandler handler = new ProofOfConceptSAMLCallbackHandler();
		SAMLAttributeCallback attributeCallback = new SAMLAttributeCallback(data);
		handler.handle(attributeCallback);
		assertEquals("Custom/testPoC",
				attributes(attributeCallback).get("https://sts.example/saml/attrns#Name"));
		SAMLNameIdentifierCallback nameIdCallback = new SAMLNameIdentifierCallback(data);
		handler.handle(nameIdCallback);
		assertEquals("testPoC", nameIdCallback.getNameId().getName());
		assertNull(nameIdCallback.getNameId().getNameQualifier());
	}

	private static String password(String id, int usage, String given) throws Exception {
		// Runs one WSPasswordCallback with the given id, usage and supplied password through the
		// handler, and returns whatever password the handler set.
		WSPasswordCallback callback = new WSPasswordCallback(id, given, null, usage);
		new ProofOfConceptUserPwCallbackHandler().handle(new Callback[] { callback });
		return callback.getPassword();
	}

	/**
	 * Only UnsupportedCallbackException counts as a rejection; a normal return fails the test with
	 * the id and usage in the message.
	 */
	private static void assertRejected(String id, int usage, String given) throws Exception {
		try {
			password(id, usage, given);
			fail(id + " usage " + usage);
		} catch (UnsupportedCallbackException e) {
			// rejected
		}
	}

	@Test
	public void passwordHandlerKnowsOnlyClientAndService() throws Exception {
		for (int usage : new int[] { WSPasswordCallback.DECRYPT, WSPasswordCallback.USERNAME_TOKEN,
				WSPasswordCallback.SIGNATURE }) {
			assertEquals("apache", password("client", usage, null));
			assertRejected("mallory", usage, null);
		}
		// service is checked only for signature use. For USERNAME_TOKEN_UNKNOWN the supplied
		// password must match or be rejected. KEY_NAME usage is rejected even for client.
		assertEquals("apache", password("service", WSPasswordCallback.SIGNATURE, null));
		assertEquals("apache", password("client", WSPasswordCallback.USERNAME_TOKEN_UNKNOWN, "apache"));
		assertRejected("client", WSPasswordCallback.USERNAME_TOKEN_UNKNOWN, "wrong");
		assertRejected("client", WSPasswordCallback.KEY_NAME, null);
	}
}
