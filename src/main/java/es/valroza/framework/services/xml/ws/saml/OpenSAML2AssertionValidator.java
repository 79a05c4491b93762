/*
 * Validates a DOM element holding a SAML 1.x assertion, using OpenSAML 2 and a Crypto keystore
 * taken from the parameter map. validate checks the element name, unmarshals the element, runs the
 * schema and signature-profile checks, resolves the signing credential from the keystore through
 * the KeyInfo's issuer-serial or embedded certificate, verifies the signature, and then checks the
 * validity window. Each failure is thrown as a FwkServicesRuntimeException carrying a framework
 * error code. On success the signing certificate is written back into the same map, so callers
 * must pass a mutable map that already holds the Crypto and time-to-live entries.
 */
package es.valroza.framework.services.xml.ws.saml;

import es.valroza.framework.services.CFwkServicesBaseCodes;
import es.valroza.framework.services.CFwkServicesErrorCodes;
import es.valroza.framework.services.FwkServicesExceptionUtil;
import es.valroza.framework.services.FwkServicesRuntimeException;
import es.valroza.framework.services.xml.XMLUtil;
import es.valroza.framework.services.xml.dsig.CDSigConstants;
import es.valroza.framework.services.xml.dsig.CDSigErrorCodes;
import es.valroza.framework.services.xml.ws.wsse.CWSSEErrorCodes;
import es.valroza.framework.services.xml.ws.wsse.IWSSEElementValidator;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml1.core.Assertion;
import org.opensaml.saml1.core.validator.AssertionSchemaValidator;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.X509IssuerSerial;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

/**
 * Validación de fragmentos DOM correspondientes a aserciones SAML v1.0
 * utilizando la librería de OpenSAML 2.
 */
public class OpenSAML2AssertionValidator implements IWSSEElementValidator {
	private String name;
	
	/**
	 * OpenSAML's global configuration must be bootstrapped before validate asks Configuration for
	 * unmarshaller factories, so every instance does it on construction and turns a failure into a
	 * library error.
	 */
	public OpenSAML2AssertionValidator() {
		try {
			DefaultBootstrap.bootstrap();	
		} catch (ConfigurationException e) {
			throw new FwkServicesRuntimeException(e, CFwkServicesErrorCodes.LIBRARY_ERROR);
		}
	}

	public void setName(String name) {
		this.name = name;

	}

	public String getName() {
		return this.name;
	}

	/**
	 * The checks run in a fixed order: configuration, element name, unmarshalling, schema,
	 * signature, then timing. The signature is verified before the dates are trusted, and the
	 * returned certificate is stored only after every check has passed.
	 */
	public boolean validate(Element elementToValidate, Map<String, Object> validationParams) {
		// A missing Crypto is reported as a configuration error before the element is looked at.
		Crypto crypto = (Crypto) validationParams.get(CDSigConstants.DSIG_CRYPTO);
		if (crypto == null) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null, CFwkServicesErrorCodes.CONFIGURATION_ERROR,
					(String) null);
		}
		
		QName elementQName = XMLUtil.getElementQName(elementToValidate);
		// Only a saml:Assertion in the SAML 1.0 namespace is accepted, so the unmarshaller
		// obtained below produces a saml1 Assertion and the cast cannot hit another type.
		if (!this.canValidate(elementQName)) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null, CWSSEErrorCodes.WSSE_VALIDATION_UNEXPECTEDELEMENT, CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME,
			        elementQName.toString());
		}
		UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
        Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(elementQName);

        Assertion saml1assertion = null;
        try {
	        saml1assertion = (Assertion) unmarshaller.unmarshall(elementToValidate);
        } catch (UnmarshallingException e) {
        	throw new FwkServicesRuntimeException(e, CFwkServicesErrorCodes.LIBRARY_ERROR);
        }
		
        // The schema check enforces required structure; a violation is reported as
        // SAML_VALIDATION_NOTSPECCOMPLIANT rather than as a signature error.
        AssertionSchemaValidator assertionSchemaValidator = new AssertionSchemaValidator();
        try {
	        assertionSchemaValidator.validate(saml1assertion);
        } catch (ValidationException e) {
        	throw new FwkServicesRuntimeException(e, CSAMLErrorCodes.SAML_VALIDATION_NOTSPECCOMPLIANT);
        }
        Signature assertionSignature = saml1assertion.getSignature();
        // The credential comes from the keystore, not from the certificate inside the assertion,
        // so a signature made with a key the store does not hold fails here or in the verification
        // below.
        X509Credential signatureCredential = getSignatureCredential(saml1assertion, crypto);
        SignatureValidator signatureValidator = new SignatureValidator(signatureCredential);
        try {
	        // The profile check looks at the signature's structure before the cryptographic check
	        // runs; a failure in either step maps to WSSE_VALIDATION_INVALIDSIGNATURE.
	        new SAMLSignatureProfileValidator().validate(assertionSignature);
	        signatureValidator.validate(assertionSignature);
        } catch (ValidationException e) {
        	throw new FwkServicesRuntimeException(e, CWSSEErrorCodes.WSSE_VALIDATION_INVALIDSIGNATURE);
        }
		// Verificar tiempos de vida
		this.validateDateTimes(saml1assertion, validationParams);

        // el certificado utilizado en la firma de la assertion SAML se retorna a través
        // de los parámetros de validación ya que es útil en el paso de verificación de las
        // los elementos firmados.
        validationParams.put(CSAMLConstants.SAML_ASSERTIONSIGNATURECERTIFICATE, signatureCredential.getEntityCertificate());
        // The method never returns false; each failed check throws instead.
        return true;
	}

	/**
	 * Valida el aspecto de las marcas temporales presentes en la assertion SAML.
	 * 
	 * @param saml1assertion
	 * @param validationParams
	 */
	protected void validateDateTimes(Assertion saml1assertion, Map<String, Object> validationParams) {
		// The value is a string count of milliseconds and is required; it is added directly to
		// NotBefore's millisecond time below.
		String tmpStr = (String)validationParams.get(CSAMLConstants.SAML_CONFIGURATION_TIMETOLIVE);
		long timeToLive = Long.parseLong(tmpStr);
		// Zero or a negative window would reject every assertion, so it is reported as a
		// configuration error.
		if (timeToLive <= 0) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null, CFwkServicesErrorCodes.CONFIGURATION_ERROR,
					(String) null);
		}
		// IssueInstant must be present, although only NotBefore and NotOnOrAfter take part in the
		// time comparisons.
		if (saml1assertion.getIssueInstant() == null) {
           	throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null, CFwkServicesErrorCodes.WRONGPARAMETER_MISSINGELEMENT,
           			CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME,
					new QName(CSAMLConstants.SAML_NSURI, CSAMLConstants.SAML_ATTRIB_ISSUEINSTANT).toString());
		}
		
		if (saml1assertion.getConditions() == null) {
           	throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null, CFwkServicesErrorCodes.WRONGPARAMETER_MISSINGELEMENT,
           			CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME, new QName(CSAMLConstants.SAML_NSURI, CSAMLConstants.SAML_ELEM_CONDITIONS).toString());
		}
		DateTime notBefore = saml1assertion.getConditions().getNotBefore();
		if (notBefore == null) {
           	throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null, CFwkServicesErrorCodes.WRONGPARAMETER_MISSINGELEMENT,
           			CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME, new QName(CSAMLConstants.SAML_NSURI, CSAMLConstants.SAML_ATTRIB_NOTBEFORE).toString());
		}
		DateTime notOnOrAfter = saml1assertion.getConditions().getNotOnOrAfter();
		if (notOnOrAfter == null) {
           	throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null, CFwkServicesErrorCodes.WRONGPARAMETER_MISSINGELEMENT,
           			CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME, new QName(CSAMLConstants.SAML_NSURI, CSAMLConstants.SAML_ATTRIB_NOTONORAFTER).toString());
		}
		// The clock is read once, so all three comparisons judge the same instant.
		long currentTime = System.currentTimeMillis();
		// Example: with NotBefore at 1000 ms, a time-to-live of 300000 and NotOnOrAfter at 250000,
		// a current time of 200000 passes all three checks; 500 fails here, and 250000 fails the
		// last check.
		if (notBefore.getMillis() > currentTime) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null, CSAMLErrorCodes.SAML_VALIDATION_TICKETTIMINGINVALID, (String)null);
		}
		// The time-to-live window is counted from NotBefore, not from IssueInstant; with NotBefore
		// 1000 and TTL 300000, a current time of 301000 passes and 301001 fails.
		if (currentTime > (notBefore.getMillis() + timeToLive)) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null, CSAMLErrorCodes.SAML_VALIDATION_TICKETTIMINGINVALID, (String)null);
		}
		// NotOnOrAfter is exclusive, so an assertion is already invalid at that exact millisecond.
		if (currentTime >= notOnOrAfter.getMillis()) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null, CSAMLErrorCodes.SAML_VALIDATION_TICKETTIMINGINVALID, (String)null);
		}
	}

	/**
	 * Permite obtener la credencial utilizada en la firma electrónica de la assertion SAML utilizando 
	 * como origen de datos la información contenida en la propia assertion.
	 * @param saml1assertion Assertion SAML v1.1 de la que se extraerá la clave pública.
	 * @param crypto
	 * @return X509Credential que contiene el certificado y la clave pública.
	 */
	protected X509Credential getSignatureCredential(Assertion saml1assertion, Crypto crypto)
			throws FwkServicesRuntimeException {
		BasicX509Credential x509Credential = new BasicX509Credential();
		X509Certificate[] javaCertsArray = null;
		Collection<X509Certificate> javaCertsCollection = null;

		// Buscar el KeyInfo de la firma de la assertion SAML
		Signature signature = saml1assertion.getSignature();
		// An unsigned assertion is reported as zero Signature elements, reusing the element-count
		// error code.
		if (signature == null) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null,
			        CDSigErrorCodes.DSIG_UNEXPECTEDNUMBEROFX509ELEMENTS,
					CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME, Signature.DEFAULT_ELEMENT_NAME.toString(),
					CFwkServicesBaseCodes.FWS_MESSAGEPARAM_NUMBER, "0");
		}
		KeyInfo keyInfo = signature.getKeyInfo();

		// Buscar el X509Data de la KeyInfo
		List<X509Data> x509DataList = keyInfo.getX509Datas();
		int listSize = (x509DataList == null ? 0 : x509DataList.size());
		// Exactly one X509Data is required; the count found, including 0 for a null list, is put
		// into the error message.
		if (listSize != 1) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null,
			        CDSigErrorCodes.DSIG_UNEXPECTEDNUMBEROFX509ELEMENTS,
					CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME, X509Data.DEFAULT_ELEMENT_NAME.toString(),
					CFwkServicesBaseCodes.FWS_MESSAGEPARAM_NUMBER, listSize + "");
		}
		X509Data x509Data = x509DataList.get(0);

		// Obtener aquí los datos de X509IssuerSerial y/o X509Certificate
		List<X509IssuerSerial> issuerSerialList = x509Data.getX509IssuerSerials();
		List<org.opensaml.xml.signature.X509Certificate> certificates = x509Data.getX509Certificates();

		// When the X509Data holds both an issuer-serial and a certificate, the issuer-serial is
		// used and the certificate is ignored.
		String alias = null;
		// obtener el alias del almacén a partir de cualquiera de los dos.
		if (issuerSerialList != null && issuerSerialList.size() != 0) {
			// Within the chosen form, more than one entry is rejected rather than picking one.
			if (issuerSerialList.size() != 1) {
				throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null,
				        CDSigErrorCodes.DSIG_UNEXPECTEDNUMBEROFX509ELEMENTS,
						CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME, X509IssuerSerial.DEFAULT_ELEMENT_NAME.toString(),
						CFwkServicesBaseCodes.FWS_MESSAGEPARAM_NUMBER, issuerSerialList.size() + "");
			}
			alias = getX509IssuerSerialAlias(issuerSerialList.get(0), crypto);
		} else if(certificates != null && certificates.size() != 0) {
			if (certificates.size() != 1) {
				throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null,
				        CDSigErrorCodes.DSIG_UNEXPECTEDNUMBEROFX509ELEMENTS,
						CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME, org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME.toString(),
						CFwkServicesBaseCodes.FWS_MESSAGEPARAM_NUMBER, certificates.size() + "");
			}
			// The certificate overload parses the embedded certificate only to obtain its issuer
			// and serial number for the keystore lookup.
			alias = getX509IssuerSerialAlias(certificates.get(0), crypto);
		} else {
			// With neither form present, the error reports the X509Data count, which is 1 at this
			// point.
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null,
			        CDSigErrorCodes.DSIG_UNEXPECTEDNUMBEROFX509ELEMENTS,
					CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME, X509Data.DEFAULT_ELEMENT_NAME.toString(),
					CFwkServicesBaseCodes.FWS_MESSAGEPARAM_NUMBER, listSize + "");
		}
		// The certificate-based lookup returns the keystore result unchecked, so an unknown
		// certificate is caught here as DSIG_UNKNOWNCERTIFICATE.
		if (alias == null) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null,
			        CDSigErrorCodes.DSIG_UNKNOWNCERTIFICATE, (String) null);
		}

		try {
	        // The alias maps to a certificate chain in the keystore, and the first entry is taken
	        // as the signer.
	        javaCertsArray = crypto.getCertificates(alias);
        } catch (WSSecurityException e) {
	        throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(e,
	        		CFwkServicesErrorCodes.LIBRARY_ERROR, (String[]) null);
        }
        
        try {
        	// Only the signer certificate's validity dates are checked against the current time;
        	// expired and not-yet-valid both map to DSIG_INVALIDCERTIFICATE.
        	javaCertsArray[0].checkValidity();
        } catch (CertificateExpiredException e) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(e,
					CDSigErrorCodes.DSIG_INVALIDCERTIFICATE, (String) null);
        } catch (CertificateNotYetValidException e) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(e,
					CDSigErrorCodes.DSIG_INVALIDCERTIFICATE, (String) null);
		} 
		
		javaCertsCollection = Arrays.asList(javaCertsArray);

		// The first certificate supplies the entity certificate and public key used for
		// verification; the whole array becomes the chain.
		x509Credential.setEntityCertificate(javaCertsArray[0]);
		x509Credential.setPublicKey(javaCertsArray[0].getPublicKey());
		x509Credential.setEntityCertificateChain(javaCertsCollection);

		return x509Credential;
	}

	/**
	 * Decodes the Base64 text of the embedded certificate, parses it as X.509, and looks up the
	 * keystore alias by the issuer DN name and serial number; the alias may be null when no entry
	 * matches.
	 */
	protected String getX509IssuerSerialAlias(org.opensaml.xml.signature.X509Certificate samlX509Certificate, Crypto crypto) {
		byte[] x509bytes = Base64.decode(samlX509Certificate.getValue());
		X509Certificate cert = null;
		try {
	        cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
	                new ByteArrayInputStream(x509bytes));
        } catch (CertificateException e) {
        	throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(e,
        			CFwkServicesErrorCodes.LIBRARY_ERROR, (String[]) null);
        }
        BigInteger serialNumber = cert.getSerialNumber();
        String alias = null;
        try {
	        alias = crypto.getAliasForX509Cert(cert.getIssuerDN().getName(), serialNumber);
        } catch (WSSecurityException e) {
        	throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(e, CFwkServicesErrorCodes.LIBRARY_ERROR, (String[]) null);
        }
        return alias;		
	}

	/**
	 * A null issuer-serial yields null, while a lookup that finds no alias throws
	 * DSIG_UNKNOWNCERTIFICATE, so a non-null result is always a known alias.
	 */
	protected String getX509IssuerSerialAlias(X509IssuerSerial issuerSerial, Crypto crypto) {
		if (issuerSerial == null) {
			return null;
		}
		String alias;
		try {
			alias = crypto.getAliasForX509Cert(issuerSerial.getX509IssuerName().getValue(), issuerSerial.getX509SerialNumber()
			        .getValue());
		} catch (WSSecurityException e) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(e,
					CFwkServicesErrorCodes.LIBRARY_ERROR, (String[]) null);
		}
		if (alias == null) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(null,
					CDSigErrorCodes.DSIG_UNKNOWNCERTIFICATE, (String) null);
		}
		return alias;
	}

	/**
	 * Both the namespace and the local name must match exactly; a prefix in the qualified name
	 * plays no part.
	 */
	public boolean canValidate(QName nameOfElement) {
		if (nameOfElement.getNamespaceURI().equals(CSAMLConstants.SAML_NSURI)
				&& nameOfElement.getLocalPart().equals(CSAMLConstants.SAML_ELEM_ASSERTION)) {
			return true;
		}
		return false;
	}
}
