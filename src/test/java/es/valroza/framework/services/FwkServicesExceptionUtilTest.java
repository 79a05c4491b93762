/*
 * Checks that FwkServicesExceptionUtil builds business and runtime exceptions that keep the given
 * error code and cause, and that it turns trailing key/value strings or a ready map into message
 * parameters.
 */
package es.valroza.framework.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class FwkServicesExceptionUtilTest {

	@Test
	public void businessExceptionCarriesCodeCauseAndKeyValuePairs() {
		Exception cause = new Exception("root");
		// Arguments after the error code are read in key/value pairs; the trailing "dangling" has
		// no partner, so only two entries reach the map.
		FwkServicesBusinessException e = FwkServicesExceptionUtil.getFwkServicesBusinessException(
				cause, CFwkServicesErrorCodes.WRONGPARAMETER_MISSINGELEMENT,
				CFwkServicesBaseCodes.FWS_MESSAGEPARAM_QNAME, "Signature",
				CFwkServicesBaseCodes.FWS_MESSAGEPARAM_NUMBER, "2", "dangling");
		assertEquals("FWS.0002", e.getErrorCode());
		assertSame(cause, e.getCause());
		assertEquals(2, e.getMessageParameters().size());
		assertEquals("Signature", e.getMessageParameters().get("QName"));
		assertEquals("2", e.getMessageParameters().get("Number"));
	}

	@Test
	public void runtimeExceptionIsUncheckedAndKeepsNoEmptyParameters() {
		// A single null parameter is expected to leave the parameter map null rather than empty.
		FwkServicesRuntimeException e = FwkServicesExceptionUtil.getFwkServicesRuntimeException(
				new Error("fatal"), CFwkServicesErrorCodes.LIBRARY_ERROR, (String) null);
		assertTrue(e instanceof RuntimeException);
		assertEquals("FWS.0001", e.getErrorCode());
		assertNull(e.getMessageParameters());

		// Passing false yields the unchecked FwkServicesRuntimeException, and the entries of the
		// supplied map show up as its message parameters.
		IFwkServicesException mapped = FwkServicesExceptionUtil.getFwkServicesException(false, null,
				CFwkServicesErrorCodes.CONFIGURATION_ERROR, Collections.singletonMap("k", "v"));
		assertTrue(mapped instanceof FwkServicesRuntimeException);
		assertEquals("v", mapped.getMessageParameters().get("k"));
	}
}
