package es.valroza.framework.services.xml.ws.saml;

import es.valroza.framework.services.CFwkServicesErrorCodes;
import es.valroza.framework.services.FwkServicesRuntimeException;

import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.KeyInfoGenerator;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.w3c.dom.Element;

public class SAMLUtil {
	/**
	 * Firma un elemento SAML con la credencial indicada y devuelve
	 * el elemento resultante con la firma incluida.
	 * 
	 * La KeyInfo de la firma contiene el certificado o bien el
	 * X509IssuerSerial, según el valor de emitX509Serial.
	 * @param elem
	 * @param signatureAlgorithm
	 * @param canonicalizationAlgorithm
	 * @param signingCredential
	 * @param emitX509Serial
	 * @return
	 */
	public static Element signSAMLElement(Element elem, String signatureAlgorithm, String canonicalizationAlgorithm,
			Credential signingCredential, boolean emitX509Serial) {		
		try {
			DefaultBootstrap.bootstrap();	
		} catch (ConfigurationException e) {
			throw new FwkServicesRuntimeException(e, CFwkServicesErrorCodes.LIBRARY_ERROR);
		}
		// crear el XMLObject correspondiente al elemento que se pasa como parámetro
		Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(elem);
		SignableSAMLObject signableSAMLObject = null;
		try {
	        signableSAMLObject = (SignableSAMLObject)unmarshaller.unmarshall(elem);
        } catch (UnmarshallingException e) {
        	throw new FwkServicesRuntimeException(e, CFwkServicesErrorCodes.LIBRARY_ERROR);
        }
        
        // Configurar la información de firma del documento
		Signature signature = (Signature)Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME).buildObject(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(signingCredential);
		signature.setSignatureAlgorithm(signatureAlgorithm);
		signature.setCanonicalizationAlgorithm(canonicalizationAlgorithm);
		signature.setKeyInfo(getKeyInfo(signingCredential, emitX509Serial));
		signableSAMLObject.setSignature(signature);

		// Con la información de la firma establecida, se puede proceder a la serialización del resultado.
        try {
        	Configuration.getMarshallerFactory().getMarshaller(signableSAMLObject).marshall(signableSAMLObject);
        } catch (MarshallingException e) {
        	throw new FwkServicesRuntimeException(e, CFwkServicesErrorCodes.LIBRARY_ERROR);
		}
        try {
	        Signer.signObject(signature);
        } catch (SignatureException e) {
        	throw new FwkServicesRuntimeException(e, CFwkServicesErrorCodes.LIBRARY_ERROR);
        }
        try {
        	return Configuration.getMarshallerFactory().getMarshaller(signableSAMLObject).marshall(signableSAMLObject);
        } catch (MarshallingException e) {
        	throw new FwkServicesRuntimeException(e, CFwkServicesErrorCodes.LIBRARY_ERROR);
		}
	}
	private static KeyInfo getKeyInfo(Credential signingCredential, boolean emitX509Serial) {
		X509KeyInfoGeneratorFactory keyInfoFactory = new X509KeyInfoGeneratorFactory();
		keyInfoFactory.setEmitEntityCertificate(!emitX509Serial);
		keyInfoFactory.setEmitX509IssuerSerial(emitX509Serial);
		KeyInfoGenerator kiGenerator = keyInfoFactory.newInstance();
		try {
	        return kiGenerator.generate(signingCredential);
        } catch (org.opensaml.xml.security.SecurityException e) {
        	throw new FwkServicesRuntimeException(e, CFwkServicesErrorCodes.LIBRARY_ERROR);
		}
	}
	
	public static Element samlObjectToElement(SAMLObject samlObject) {
		try {
        	return Configuration.getMarshallerFactory().getMarshaller(samlObject).marshall(samlObject);
        } catch (MarshallingException e) {
        	throw new FwkServicesRuntimeException(e, CFwkServicesErrorCodes.LIBRARY_ERROR);
        }
	}

	/**
	 * Convierte un elemento DOM en el XMLObject de OpenSAML correspondiente.
	 * @param elem
	 * @return
	 */
	public static XMLObject elementToSamlObject(Element elem) {
		XMLObject samlObject = null;
		try {
	        samlObject = Configuration.getUnmarshallerFactory().getUnmarshaller(elem).unmarshall(elem);
        } catch (UnmarshallingException e) {
        	throw new FwkServicesRuntimeException(e, CFwkServicesErrorCodes.LIBRARY_ERROR);
        }
		return samlObject;
	}
}
