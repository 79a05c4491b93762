/*
 * Signs a small document with the JDK XML Signature API and hands it to
 * JWSDPDigitalSignatureValidator. A valid signature must return the signer's certificate. A
 * missing signature, or content changed after signing, must raise FwkServicesBusinessException
 * with the invalid-signature code.
 */
package es.valroza.framework.services.xml.dsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import es.valroza.framework.services.FwkServicesBusinessException;
import es.valroza.framework.services.xml.XMLUtilTest;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

public class JWSDPDigitalSignatureValidatorTest {

	private X509Certificate certificate;
	private PrivateKey privateKey;
	private JWSDPDigitalSignatureValidator validator;

	/**
	 * Loads the signer entry from the keystore on the classpath; the validator's singleton key
	 * selector returns that entry's public key for every lookup.
	 */
	@Before
	public void setUp() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(getClass().getResourceAsStream("/keystore.jks"), "storepass".toCharArray());
		certificate = (X509Certificate) keyStore.getCertificate("signer");
		privateKey = (PrivateKey) keyStore.getKey("signer", "storepass".toCharArray());
		validator = new JWSDPDigitalSignatureValidator();
		validator.setKeySelector(KeySelector.singletonKeySelector(certificate.getPublicKey()));
	}

	/** Enveloped rsa-sha256 signature with the certificate in its KeyInfo, made with the JDK's API. */
	private Document signedDocument() throws Exception {
		Document doc = XMLUtilTest.parse("<order><item>book</item></order>");
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// The empty URI with the enveloped transform covers the whole document except the
		// Signature element, which sign appends as a child of the root element.
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
				null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
				(C14NMethodParameterSpec) null), fac.newSignatureMethod(
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The KeyInfo carries the certificate as X509Data, and the valid-signature test expects
		// the validator to return that same certificate.
		fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(
				kif.newX509Data(Collections.singletonList(certificate))))).sign(
				new DOMSignContext(privateKey, doc.getDocumentElement()));
		return doc;
	}

	@Test
	public void validSignatureReturnsSignerCertificate() throws Exception {
		IDigitalSignatureValidator v = validator;
		assertEquals(certificate, v.validateSignature(signedDocument().getDocumentElement()));
	}

	@Test
	public void missingOrBrokenSignatureIsInvalid() throws Exception {
		try {
			// A document with no Signature element fails with the invalid-signature code, and its
			// message parameters name the missing element as Signature.
			validator.validateSignature(XMLUtilTest.parse("<order/>").getDocumentElement());
			fail();
		} catch (FwkServicesBusinessException e) {
			assertEquals(CDSigErrorCodes.DSIG_INVALIDSIGNATURE, e.getErrorCode());
			assertEquals("Signature", e.getMessageParameters().get("QName"));
		}
		Document tampered = signedDocument();
		// Changing the item text after signing no longer matches the reference digest, so
		// validation must fail with the same code.
		tampered.getElementsByTagName("item").item(0).setTextContent("car");
		try {
			validator.validateSignature(tampered.getDocumentElement());
			fail();
		} catch (FwkServicesBusinessException e) {
			assertEquals(CDSigErrorCodes.DSIG_INVALIDSIGNATURE, e.getErrorCode());
		}
	}
}
