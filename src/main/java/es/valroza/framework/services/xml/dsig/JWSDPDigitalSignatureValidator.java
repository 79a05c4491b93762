/*
 * Validates an XML digital signature found under a DOM element with the JSR 105 API and returns
 * the signer's X.509 certificate. validateSignature takes the first dsig Signature element,
 * unmarshals and checks it with the key selector set through setKeySelector, then requires KeyInfo
 * to carry exactly one X.509 certificate whose public key equals the key the selector supplied.
 * Every failure is thrown as a FwkServicesBusinessException carrying a CDSigErrorCodes code, and
 * the signature factory is resolved again on each call.
 */
package es.valroza.framework.services.xml.dsig;

import es.valroza.framework.services.CFwkServicesBaseCodes;
import es.valroza.framework.services.FwkServicesBusinessException;
import es.valroza.framework.services.FwkServicesExceptionUtil;

import java.security.Key;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation for XML Digital Signature Facility using WebServices Facility
 * from SUN (JWSDP)
 **/
public class JWSDPDigitalSignatureValidator implements IDigitalSignatureValidator {

	/**
	 * Logger
	 ***/
	private static final Logger LOG = Logger
			.getLogger(JWSDPDigitalSignatureValidator.class);

	/**
	 * Chooses the validation key for each signature; it must be set before validateSignature,
	 * since the JSR 105 validate context rejects a null selector.
	 */
	private KeySelector keySelector;

	/**
	 * @return the keySelector
	 */
	public KeySelector getKeySelector() {
		return keySelector;
	}

	/**
	 * @param keySelector
	 *            the keySelector to set
	 */
	public void setKeySelector(KeySelector keySelector) {
		this.keySelector = keySelector;
	}

	/**
	 * Validates the signature using the JSR 105 API and the configured key
	 * selector.
	 * 
	 * @see IDigitalSignatureValidator#validateSignature(Element)
	 **/
	public Certificate validateSignature(Element elementContainingSignature)
			throws FwkServicesBusinessException {

		// Searches only descendants of the element, in document order; when several signatures are
		// present only the first is validated.
		NodeList signatures = elementContainingSignature.getElementsByTagNameNS(
				CDSigConstants.DSIG_NSURI, CDSigConstants.DSIG_ELEM_SIGNATURE);
		if (signatures.getLength() == 0) {
			// The message parameters become the map {QName=Signature}, naming the missing element.
			throw FwkServicesExceptionUtil.getFwkServicesBusinessException(null,
					CDSigErrorCodes.DSIG_INVALIDSIGNATURE,
					CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME,
					CDSigConstants.DSIG_ELEM_SIGNATURE);
		}

		DOMValidateContext valContext = new DOMValidateContext(keySelector,
				signatures.item(0));
		// Asks the reference JSR 105 implementation to enforce its secure-validation limits during
		// unmarshalling and validation.
		valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);

		XMLSignature signature;
		boolean valid;
		try {
			// The same context is used for both steps so that the key picked by the selector is
			// available afterwards through getKeySelectorResult.
			signature = getSignatureFactory().unmarshalXMLSignature(valContext);
			valid = signature.validate(valContext);
		} catch (MarshalException e) {
			throw FwkServicesExceptionUtil.getFwkServicesBusinessException(e,
					CDSigErrorCodes.DSIG_INVALIDSIGNATURE);
		} catch (XMLSignatureException e) {
			throw FwkServicesExceptionUtil.getFwkServicesBusinessException(e,
					CDSigErrorCodes.DSIG_INVALIDSIGNATURE);
		}

		// A well-formed signature whose digests or signature value do not match yields false
		// rather than an exception, so it is mapped to the same invalid-signature code here.
		if (!valid) {
			LOG.debug("XML signature validation failed");
			throw FwkServicesExceptionUtil.getFwkServicesBusinessException(null,
					CDSigErrorCodes.DSIG_INVALIDSIGNATURE);
		}

		// Collects X509Certificate entries from every X509Data child of KeyInfo; subject names,
		// key values and other content are ignored.
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		KeyInfo keyInfo = signature.getKeyInfo();
		if (keyInfo != null) {
			for (Object keyInfoContent : keyInfo.getContent()) {
				if (keyInfoContent instanceof X509Data) {
					for (Object x509Content : ((X509Data) keyInfoContent).getContent()) {
						if (x509Content instanceof X509Certificate) {
							certificates.add((X509Certificate) x509Content);
						}
					}
				}
			}
		}
		// Exactly one certificate is required: a KeyInfo holding a two-certificate chain fails
		// with Number=2, and a missing KeyInfo fails with Number=0.
		if (certificates.size() != 1) {
			throw FwkServicesExceptionUtil.getFwkServicesBusinessException(null,
					CDSigErrorCodes.DSIG_UNEXPECTEDNUMBEROFX509ELEMENTS,
					CFwkServicesBaseCodes.FWS_MESSAGEPARAM_NUMBER,
					String.valueOf(certificates.size()));
		}
		X509Certificate certificate = certificates.get(0);

		KeySelectorResult keySelectorResult = signature.getKeySelectorResult();
		Key validationKey = keySelectorResult == null ? null : keySelectorResult.getKey();
		// Ties the returned certificate to the signature: the key that actually verified it must
		// equal the certificate's public key, otherwise the certificate is reported as unknown
		// even though the signature checked out.
		if (validationKey == null || !validationKey.equals(certificate.getPublicKey())) {
			throw FwkServicesExceptionUtil.getFwkServicesBusinessException(null,
					CDSigErrorCodes.DSIG_UNKNOWNCERTIFICATE);
		}

		return certificate;
	}

	/**
	 * Returns the DOM signature factory of the configured JSR 105 provider,
	 * or of the platform default provider if it cannot be loaded.
	 */
	private XMLSignatureFactory getSignatureFactory() {
		String providerName = System.getProperty(
				CDSigConstants.DSIG_JSR105_PROVIDERPROPERTY,
				CDSigConstants.DSIG_JSR105_DEFAULTPROVIDER);
		try {
			// Any failure here, such as a missing class or one that is not a Provider, falls back
			// to the platform default DOM factory.
			Provider provider = (Provider) Class.forName(providerName).newInstance();
			return XMLSignatureFactory.getInstance(
					CDSigConstants.DSIG_JSR105_DOMMECHANISMTYPE, provider);
		} catch (Exception e) {
			LOG.debug("JSR 105 provider " + providerName
					+ " not available, using platform default", e);
			return XMLSignatureFactory.getInstance(CDSigConstants.DSIG_JSR105_DOMMECHANISMTYPE);
		}
	}

}
