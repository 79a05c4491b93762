/*
 * Tests how XMLUtil names elements and serializes nodes, using DOM trees from the JDK parser: a
 * namespaced element, elements created without namespace support, and a subtree written out as
 * text.
 */
package es.valroza.framework.services.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtilTest {

	private static final String NS = "urn:oasis:names:tc:SAML:1.0:assertion";

	/**
	 * Namespace awareness is on because getLocalName and getNamespaceURI stay null on elements
	 * parsed without it; the other test classes reuse this helper.
	 */
	public static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void qNameOfNamespacedElement() throws Exception {
		Element e = parse("<saml:Assertion xmlns:saml=\"" + NS + "\"/>").getDocumentElement();
		assertEquals(new QName(NS, "Assertion"), XMLUtil.getElementQName(e));
	}

	@Test
	public void qNameOfLevel1ElementFallsBackToTagNameAndXmlnsAttribute() throws Exception {
		// createElement makes a level 1 node with no namespace, so the expected QName takes the
		// tag name plus the xmlns attribute, or the empty namespace when that attribute is absent.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element e = doc.createElement("Assertion");
		e.setAttribute("xmlns", NS);
		assertEquals(new QName(NS, "Assertion"), XMLUtil.getElementQName(e));
		assertEquals(new QName("", "Conditions"), XMLUtil.getElementQName(doc.createElement("Conditions")));
	}

	@Test
	public void nodeToStringWritesDeclarationAndSubtree() throws Exception {
		Document doc = parse("<a><b x=\"1\">text</b></a>");
		// Serializing the inner b element on its own must still start with an XML declaration and
		// end with just that subtree.
		String xml = XMLUtil.convertNodeToString(doc.getDocumentElement().getFirstChild());
		assertTrue(xml, xml.startsWith("<?xml"));
		assertTrue(xml, xml.endsWith("<b x=\"1\">text</b>"));
	}
}
