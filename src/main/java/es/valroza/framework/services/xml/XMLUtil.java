package es.valroza.framework.services.xml;

import es.valroza.framework.services.CFwkServicesErrorCodes;
import es.valroza.framework.services.FwkServicesExceptionUtil;

import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * Collection of utility methods for XML handling.
 */
public class XMLUtil {

	/**
	 * Extracts the QName (the name inclusive namespace) of the passed
	 * Element. This is done by checking the namespace of the element.
	 * 
	 * @param elementToValidate
	 *            the element the QName is determined of. May not be
	 *            <code>null</code>
	 * @return the fully qualified QName (namespace included)
	 **/
	public static QName getElementQName(Element elementToValidate) {
		// The namespace is resolved in this order: the element's own namespace URI, then the URI
		// bound to its prefix (the empty prefix when it has none), then a literal xmlns attribute.
		// getting the nsURI and local name
		String nsURI = elementToValidate.getNamespaceURI();
		String localName = elementToValidate.getLocalName();
		// getLocalName is null for elements created with DOM Level 1 methods such as
		// createElement. In that case the tag name is used, which may still carry a prefix.
		if (localName == null) {
			localName = elementToValidate.getTagName();
		}
		// looking up the prefix, then attribute xmlns
		if (nsURI == null) {
			String prefix = elementToValidate.getPrefix();
			if (prefix == null) {
				prefix = "";
			}
			nsURI = elementToValidate.lookupNamespaceURI(prefix);
		}
		if (nsURI == null) {
			// getAttribute returns an empty string, never null, when the attribute is absent. An
			// element with no namespace anywhere therefore ends with an empty namespace URI.
			nsURI = elementToValidate.getAttribute("xmlns");
		}

		return new QName(nsURI, localName);
	}

	/**
	 * Converts the passed DOM Node into a string, using a default xml
	 * transformer. No matter the parameter {@link Node} the resulting String
	 * is a complete xml definition. This means: before the current tag the
	 * complete DOM document's header tag is attached: &lt;?myxmldeclaration ,
	 * even if only a dedicated DOM part was passed.
	 * 
	 * @param node
	 *            the node to convert (a DOM part or the complete DOM document)
	 * @return string with the requested XML part
	 * @throws es.valroza.framework.services.FwkServicesRuntimeException
	 *             passes exceptions from transformer
	 **/
	public static String convertNodeToString(Node node) {

		Source source = new DOMSource(node);

		// prepare writing
		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);

		// get transformer for conversion
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = null;

		try {
			// A new factory and identity transformer are built on every call. The transformer
			// copies the node unchanged into the writer.
			transformer = factory.newTransformer();
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			// Configuration and transform failures both surface unchecked as LIBRARY_ERROR. The
			// (String) null argument yields an empty parameter map, so no message parameters are
			// stored.
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(e,CFwkServicesErrorCodes.LIBRARY_ERROR,(String)null);
		} catch (TransformerException e) {
			throw FwkServicesExceptionUtil.getFwkServicesRuntimeException(e,CFwkServicesErrorCodes.LIBRARY_ERROR,(String)null);
		}

		return stringWriter.getBuffer().toString();
	}

}
