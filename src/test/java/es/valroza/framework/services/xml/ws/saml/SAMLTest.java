/*
 * Builds SAML 1.1 assertion text with validity windows relative to the current second and signs it
 * with the keystore's signer credential. Each signed element is then checked three ways: its
 * KeyInfo form and the round trip through OpenSAML objects, OpenSAML2AssertionValidator with a
 * Merlin crypto in the parameter map, and SAMLAttributeValueExtractor reading a value and the
 * signing certificate. setUp rebuilds the credential and the map before every test, so entries the
 * validator writes into the map do not carry over.
 */
package es.valroza.framework.services.xml.ws.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.valroza.framework.services.FwkServicesRuntimeException;
import es.valroza.framework.services.xml.XMLUtil;
import es.valroza.framework.services.xml.XMLUtilTest;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.ws.security.components.crypto.CryptoFactory;
import org.junit.Before;
import org.junit.Test;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml1.core.Assertion;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignatureConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML 1.1 assertions signed with SAMLUtil, validated against a WSS4J Merlin keystore and read
 * back with SAMLAttributeValueExtractor.
 */
public class SAMLTest {

	private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String ATTR_NS = "urn:example:attrs";

	private X509Certificate certificate;
	private BasicX509Credential credential;
	private Map<String, Object> params;

	@Before
	public void setUp() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(getClass().getResourceAsStream("/keystore.jks"), "storepass".toCharArray());
		certificate = (X509Certificate) keyStore.getCertificate("signer");
		credential = new BasicX509Credential();
		credential.setEntityCertificate(certificate);
		credential.setPrivateKey((PrivateKey) keyStore.getKey("signer", "storepass".toCharArray()));

		// The Merlin properties point WSS4J at the same keystore, and the resulting crypto is
		// stored under the Crypto key for the validator to resolve the signer's certificate.
		Properties merlin = new Properties();
		merlin.setProperty("org.apache.ws.security.crypto.provider",
				"org.apache.ws.security.components.crypto.Merlin");
		merlin.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", "jks");
		merlin.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", "storepass");
		merlin.setProperty("org.apache.ws.security.crypto.merlin.file", "keystore.jks");
		params = new HashMap<String, Object>();
		params.put("Crypto", CryptoFactory.getInstance(merlin));
		params.put(CSAMLConstants.SAML_CONFIGURATION_TIMETOLIVE, "600000");
	}

	/** A SAML 1.1 assertion valid from notBefore to notOnOrAfter (minutes from now), signed. */
	private Element signedAssertion(long notBefore, long notOnOrAfter, boolean emitX509Serial)
			throws Exception {
		// Truncation makes Instant.toString print whole seconds. notBefore and notOnOrAfter are
		// minutes, so (-1, 5) gives a window from one minute ago to five minutes ahead, and (-20,
		// -10) one that closed ten minutes ago.
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		Document doc = XMLUtilTest.parse("<saml:Assertion xmlns:saml=\"" + CSAMLConstants.SAML_NSURI
				+ "\" MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"_a1\" Issuer=\"sts\""
				+ " IssueInstant=\"" + now + "\"><saml:Conditions NotBefore=\""
				+ now.plusSeconds(60 * notBefore) + "\" NotOnOrAfter=\"" + now.plusSeconds(60 * notOnOrAfter)
				+ "\"/><saml:AttributeStatement><saml:Subject><saml:NameIdentifier>user1"
				+ "</saml:NameIdentifier></saml:Subject><saml:Attribute AttributeName=\"Role\""
				+ " AttributeNamespace=\"" + ATTR_NS + "\"><saml:AttributeValue>admin</saml:AttributeValue>"
				+ "</saml:Attribute></saml:AttributeStatement></saml:Assertion>");
		// emitX509Serial chooses whether KeyInfo holds the full X509Certificate or only
		// X509IssuerSerial, as the first test counts.
		return SAMLUtil.signSAMLElement(doc.getDocumentElement(),
				SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256,
				SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS, credential, emitX509Serial);
	}

	private static void assertFails(String errorCode, Runnable call) {
		try {
			call.run();
			fail("expected " + errorCode);
		} catch (FwkServicesRuntimeException e) {
			assertEquals(errorCode, e.getErrorCode());
		}
	}

	@Test
	public void signSAMLElementEmitsChosenKeyInfoAndConvertsToAndFromDom() throws Exception {
		Element withCert = signedAssertion(-1, 5, false);
		assertEquals(1, withCert.getElementsByTagNameNS(DSIG_NS, "X509Certificate").getLength());
		assertEquals(0, withCert.getElementsByTagNameNS(DSIG_NS, "X509IssuerSerial").getLength());
		Element withSerial = signedAssertion(-1, 5, true);
		assertEquals(0, withSerial.getElementsByTagNameNS(DSIG_NS, "X509Certificate").getLength());
		assertEquals(1, withSerial.getElementsByTagNameNS(DSIG_NS, "X509IssuerSerial").getLength());

		// Converting to an OpenSAML object keeps the AssertionID and the signature, and converting
		// back gives an Assertion element again.
		Assertion assertion = (Assertion) SAMLUtil.elementToSamlObject(withCert);
		assertEquals("_a1", assertion.getID());
		assertTrue(assertion.isSigned());
		Element back = SAMLUtil.samlObjectToElement((SAMLObject) assertion);
		assertEquals("Assertion", back.getLocalName());
	}

	@Test
	public void validatorAcceptsBothKeyInfoFormsAndHandsBackCertificate() throws Exception {
		OpenSAML2AssertionValidator validator = new OpenSAML2AssertionValidator();
		for (boolean emitX509Serial : new boolean[] { false, true }) {
			// The validator writes the signing certificate into the shared map, so the entry is
			// removed first to show that each pass sets it anew.
			params.remove(CSAMLConstants.SAML_ASSERTIONSIGNATURECERTIFICATE);
			Element assertion = signedAssertion(-1, 5, emitX509Serial);
			assertTrue(validator.canValidate(XMLUtil.getElementQName(assertion)));
			assertTrue(validator.validate(assertion, params));
			assertEquals(certificate, params.get(CSAMLConstants.SAML_ASSERTIONSIGNATURECERTIFICATE));
		}
	}

	@Test
	public void validatorRejectsBadInput() throws Exception {
		final OpenSAML2AssertionValidator validator = new OpenSAML2AssertionValidator();
		final Element tampered = signedAssertion(-1, 5, false);
		tampered.getElementsByTagNameNS(CSAMLConstants.SAML_NSURI, "AttributeValue").item(0)
				.setTextContent("root");
		// Changing an attribute value after signing must fail signature checking with WSS.0002.
		assertFails("WSS.0002", () -> validator.validate(tampered, params));
		final Element expired = signedAssertion(-20, -10, false);
		assertFails(CSAMLErrorCodes.SAML_VALIDATION_TICKETTIMINGINVALID,
				() -> validator.validate(expired, params));
		final Element good = signedAssertion(-1, 5, false);
		// An empty map, lacking the Crypto and time-to-live entries, fails with FWS.0003 even for
		// a good assertion.
		assertFails("FWS.0003", () -> validator.validate(good, new HashMap<String, Object>()));
		final Element notAssertion = (Element) good.getElementsByTagNameNS(CSAMLConstants.SAML_NSURI,
				"Conditions").item(0);
		// A Conditions element is not an assertion and is refused with WSS.0001.
		assertFails("WSS.0001", () -> validator.validate(notAssertion, params));
		// an assertion carrying the signature of another assertion
		final Element signed = signedAssertion(-1, 5, false);
		// The clone keeps the signature but gets a new AssertionID, while the original loses its
		// signature and sits beside the clone under a wrapper; the signature's reference thus
		// points away from the validated element, and validation must fail with WSS.0002.
		final Element other = (Element) signed.cloneNode(true);
		other.setAttributeNS(null, "AssertionID", "_b1");
		signed.removeChild(signed.getElementsByTagNameNS(DSIG_NS, "Signature").item(0));
		Element wrapper = signed.getOwnerDocument().createElementNS("urn:example", "Envelope");
		signed.getOwnerDocument().replaceChild(wrapper, signed);
		wrapper.appendChild(signed);
		wrapper.appendChild(other);
		assertFails("WSS.0002", () -> validator.validate(other, params));
	}

	@Test
	public void extractorReadsAttributeValueAndCertificate() throws Exception {
		Element assertion = signedAssertion(-1, 5, false);
		assertEquals("admin", SAMLAttributeValueExtractor.getSAML11Value("Role", ATTR_NS, assertion));
		// A name with no matching attribute in that namespace gives null rather than an exception.
		assertNull(SAMLAttributeValueExtractor.getSAML11Value("Mail", ATTR_NS, assertion));
		String expected = Base64.getEncoder().encodeToString(certificate.getEncoded());
		// The certificate comes back as base64 text that may contain line breaks, so whitespace is
		// stripped before comparing it with the encoded certificate.
		assertEquals(expected, SAMLAttributeValueExtractor.getSAML11Certificate(assertion)
				.replaceAll("\\s", ""));
		Element wrapper = assertion.getOwnerDocument().createElementNS("urn:example", "Envelope");
		// After wrapping, the element passed in is no longer the assertion itself, yet the
		// certificate must still be found below it.
		wrapper.appendChild(assertion);
		assertEquals(expected, SAMLAttributeValueExtractor.getSAML11Certificate(wrapper)
				.replaceAll("\\s", ""));
	}
}
