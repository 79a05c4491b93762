package es.valroza.framework.services.xml.ws.axis2;

import es.valroza.framework.services.xml.ws.ISOAPHeaderExtractor;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.XMLUtils;
import org.w3c.dom.Element;

/**
 * Element representations of the SOAP headers are obtained using Axis2
 * {@link SOAPHeader} and hence this header extractor is Axis2 specific. These
 * differ from the real SOAP headers in the formatting but not in the
 * structure. You cannot directly "put" the elements to an envelope in
 * WebService clients and transmit them over the wire, even they look similar.
 */
public class Axis2SOAPHeaderExtractor implements ISOAPHeaderExtractor {

	/**
	 * Execution logic for SOAP Headers extraction for Axis2 Framework.
	 * 
	 * @see ISOAPHeaderExtractor#getSOAPHeaders(String)
	 * @return ArrayList<Element> SOAPHeaders to be returned
	 **/
	public ArrayList<Element> getSOAPHeaders(String soapActor) {

		// get the SOAP header from the current message
		MessageContext msgCtx = MessageContext.getCurrentMessageContext();
		// The current message context is bound to the thread, so this works only on a thread that
		// is processing an Axis2 message.
		if (msgCtx == null) {
			throw new IllegalStateException("ERROR: couldn't get MessageContext");
		}

		SOAPHeader sHead = msgCtx.getEnvelope().getHeader();

		// getting the iterator of SOAPHeaders with actor soapActor
		Iterator itSoapHeaderBlocks = null;
		if (soapActor != null && soapActor.length() > 0) {

			// getting only SOAPHeaders allocated to the roles on soapActor
			itSoapHeaderBlocks = sHead.examineHeaderBlocks(soapActor);

		} else {

			// get all SOAP header blocks
			itSoapHeaderBlocks = sHead.examineAllHeaderBlocks();
		}

		// create ArrayList for storing the parsed header blocks
		ArrayList<Element> alSoapHeaders = new ArrayList<Element>();

		// transform the iterator to a collection
		while (itSoapHeaderBlocks.hasNext()) {
			SOAPHeaderBlock soapHeaderBlock = (SOAPHeaderBlock) itSoapHeaderBlocks
					.next();

			try {
				// Each header block becomes a separate DOM element. Any conversion failure aborts
				// the whole extraction unchecked, and blocks already converted are discarded.
				alSoapHeaders.add(XMLUtils.toDOM(soapHeaderBlock));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		// The list is empty, never null, when no header block matches.
		return alSoapHeaders;
	}
}
