package es.valroza.framework.services.xml.dsig;

import es.valroza.framework.services.FwkServicesBusinessException;

import java.security.cert.Certificate;

import org.w3c.dom.Element;

/**
 * 
 * Interface for XML Digital Signature Validation Service.
 * 
 */
public interface IDigitalSignatureValidator {

	/**
	 * Validates the signature in the signed subtree of the given element.
	 * 
	 * @param elementContainingSignature
	 *            DOM element which is parent to an Signature element
	 * @return Certificate which was used for validation, <code>null</code>
	 *         if the method failed
	 * @throws FwkServicesBusinessException
	 *             in case of a missing signature or an invalid signature.
	 */
	public abstract Certificate validateSignature(Element elementContainingSignature)
			throws FwkServicesBusinessException;
}
