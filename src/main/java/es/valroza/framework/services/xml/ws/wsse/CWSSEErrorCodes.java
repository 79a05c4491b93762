package es.valroza.framework.services.xml.ws.wsse;

/**
 * Constantes para los error del WSS
 *
 */
public interface CWSSEErrorCodes {
	
	/** Elemento no esperado */
	String WSSE_VALIDATION_UNEXPECTEDELEMENT 												= "WSS.0001";
	
	/** Firma inválida */
	String WSSE_VALIDATION_INVALIDSIGNATURE 												= "WSS.0002";

}
