/*
 * Exercises the Axis2 extractor returned by SOAPHeaderExtractorFactory. It reads header blocks
 * from the message context that is current on the thread, returns them as DOM elements filtered by
 * actor, and throws IllegalStateException when no context is current.
 */
package es.valroza.framework.services.xml.ws.axis2;

import static org.junit.Assert.assertEquals;

import es.valroza.framework.services.xml.ws.EWsFramework;
import es.valroza.framework.services.xml.ws.ISOAPHeaderExtractor;
import es.valroza.framework.services.xml.ws.SOAPHeaderExtractorFactory;

import java.util.ArrayList;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.context.MessageContext;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

public class Axis2SOAPHeaderExtractorTest {

	private final ISOAPHeaderExtractor extractor = SOAPHeaderExtractorFactory
			.getSOAPHeaderExtractor(EWsFramework.AXIS2);

	/**
	 * The current message context is static state, so it is cleared after each test; otherwise the
	 * no-context test could see an envelope left by another test.
	 */
	@After
	public void tearDown() {
		MessageContext.setCurrentMessageContext(null);
	}

	@Test
	public void headersOfCurrentMessageForActorOrAll() throws Exception {
		SOAPFactory factory = OMAbstractFactory.getSOAP11Factory();
		SOAPEnvelope envelope = factory.getDefaultEnvelope();
		OMNamespace ns = factory.createOMNamespace("urn:example:headers", "h");
		// Two blocks target different roles and the third has none, so filtering on the second
		// role must match exactly one block.
		envelope.getHeader().addHeaderBlock("First", ns).setRole("urn:actor:one");
		envelope.getHeader().addHeaderBlock("Second", ns).setRole("urn:actor:two");
		envelope.getHeader().addHeaderBlock("Third", ns);
		MessageContext msgCtx = new MessageContext();
		msgCtx.setEnvelope(envelope);
		MessageContext.setCurrentMessageContext(msgCtx);

		ArrayList<Element> forTwo = extractor.getSOAPHeaders("urn:actor:two");
		assertEquals(1, forTwo.size());
		assertEquals("Second", forTwo.get(0).getLocalName());
		assertEquals("urn:example:headers", forTwo.get(0).getNamespaceURI());
		// An empty or a null actor turns off filtering, so every header block comes back, three
		// here.
		assertEquals(3, extractor.getSOAPHeaders("").size());
		assertEquals(3, extractor.getSOAPHeaders(null).size());
	}

	@Test(expected = IllegalStateException.class)
	public void noCurrentMessageContext() {
		extractor.getSOAPHeaders("urn:actor:one");
	}
}
