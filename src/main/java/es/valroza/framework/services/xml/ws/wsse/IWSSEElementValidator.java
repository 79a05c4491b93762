package es.valroza.framework.services.xml.ws.wsse;

import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Interfaz para los validadores de nodos
 *
 */
public interface IWSSEElementValidator {
	
	/**
	 * Devuelve el nombre del validador de elementos
	 * 
	 * @return
	 */
	String getName();
	
	/**
	 * Valida el elemento recibido, devolviendo cierto o falso si el elemento
	 * es válido o no.
	 * 
	 * @param element
	 * @param aMap
	 * @return
	 */
	boolean validate (Element element, Map<String, Object> aMap);
	
	/**
	 * Indica si esta clase puede validar el QName indicado
	 * 
	 * @param qn
	 * @return
	 */
	boolean canValidate (QName qn);

	
}
