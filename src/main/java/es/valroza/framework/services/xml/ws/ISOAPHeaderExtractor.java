package es.valroza.framework.services.xml.ws;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * 
 * Interface for WS-Framework specific SOAP header extractor. Use true XML DOM
 * SOAP Header extractor facility to obtain the DOM representation of SOAP
 * headers.
 * 
 */
public interface ISOAPHeaderExtractor {

	/**
	 * This method extracts SOAP Header Blocks defined on the given SOAP actor
	 * and returns them as an ArrayList of DOM Elements.
	 * 
	 * @param soapActor
	 *            SOAP Actor which defines the target role of the SOAP headers
	 * @return Headers on the given Actor in DOM format
	 **/
	public abstract ArrayList<Element> getSOAPHeaders(String soapActor);

}
