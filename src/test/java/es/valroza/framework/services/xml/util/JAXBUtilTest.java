/*
 * Checks that JAXBUtil can build an unmarshaller from a package name alone, using a root-element
 * class declared inside the test.
 */
package es.valroza.framework.services.xml.util;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

public class JAXBUtilTest {

	/** Tiny JAXB class of the tests' own, listed in this package's jaxb.index. */
	@XmlRootElement(name = "greeting")
	public static class Greeting {
		@XmlAttribute
		public String to;
	}

	@Test
	public void unmarshallerForPackageReadsDocument() throws Exception {
		// The context is built for the package that holds Greeting, so unmarshalling a greeting
		// element yields that class with the to attribute filled in.
		Object o = JAXBUtil.getUnmarshallerForPackage(getClass().getPackage().getName())
				.unmarshal(new StringReader("<greeting to=\"world\"/>"));
		assertEquals("world", ((Greeting) o).to);
	}
}
