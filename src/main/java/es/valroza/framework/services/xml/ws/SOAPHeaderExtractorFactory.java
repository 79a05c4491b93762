package es.valroza.framework.services.xml.ws;

import es.valroza.framework.services.xml.ws.axis2.Axis2SOAPHeaderExtractor;

/**
 * 
 * Factory for creation of SOAP Header extractors.
 * 
 */
public class SOAPHeaderExtractorFactory {

	/**
	 * Returns a SOAP Header extractor based on given framework.
	 * 
	 * @param framework
	 *            {@link EWsFramework} to get the extractor for
	 * @return the SOAP Header extractor for the framework
	 **/
	public static ISOAPHeaderExtractor getSOAPHeaderExtractor(EWsFramework framework) {

		// Only AXIS2 is supported, and any other value throws. A null framework fails with
		// NullPointerException while the message is being built.
		if (framework == EWsFramework.AXIS2) {
			return new Axis2SOAPHeaderExtractor();
		} else {
			throw new IllegalArgumentException("No SOAPAssertionExtractor for framework "
					+ framework.getName() + ", " + framework.getVersion() + " found");
		}
	}
}
