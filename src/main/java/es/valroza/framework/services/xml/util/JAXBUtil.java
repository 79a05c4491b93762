/*
 * Creates a new JAXB context for the named package on every call and returns a fresh unmarshaller
 * from it; nothing is cached.
 */
package es.valroza.framework.services.xml.util;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Utility to get JAXB context
 * 
 */
public class JAXBUtil {

	public static Unmarshaller getUnmarshallerForPackage(String packageName)
			throws JAXBException {
		JAXBContext jaxbContext = JAXBContext.newInstance(packageName);

		return jaxbContext.createUnmarshaller();
	}

}
