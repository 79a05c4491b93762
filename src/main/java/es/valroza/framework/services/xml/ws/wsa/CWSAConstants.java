package es.valroza.framework.services.xml.ws.wsa;

/**
 * Constants use on WS-A protocol
 */
public interface CWSAConstants {
	
	//------------------------------------------------------------------
	// Identificadores 
	//------------------------------------------------------------------
	String WSA_NSURI 				= "http://www.w3.org/2005/08/addressing";

	/** Id de mensaje */
	String WSA_MESSAGEID			= "MessageID";
	/** Direccion destino */
	String WSA_TO					= "To";
	/** Accion del WS */
	String WSA_ACTION				= "Action";
	
}
