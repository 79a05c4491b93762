/*
 * Supplies or checks passwords for WS-Security password callbacks using fixed test credentials.
 * Only WSPasswordCallback entries are handled; any other callback in the array is skipped.
 */
package es.valroza.framework.services.xml.ws.axis2.sts;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSPasswordCallback;

public class ProofOfConceptUserPwCallbackHandler implements CallbackHandler {

	private static Log log = LogFactory.getLog(ProofOfConceptUserPwCallbackHandler.class);

	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {

		for (int i = 0; i < callbacks.length; i++) {
			String id = null;

			if (callbacks[i] instanceof WSPasswordCallback) {
				WSPasswordCallback pwcb = (WSPasswordCallback) callbacks[i];
				id = pwcb.getIdentifer();
				int usage = pwcb.getUsage();

				log.debug("Identifier: " + id);
				log.debug("Usage: " + usage);
				
				// Decrypt, signature and username-token usages set the same fixed password for the
				// identifiers client and service and throw UnsupportedCallbackException for any
				// other identifier.
				switch (usage) {
				case WSPasswordCallback.DECRYPT:
				case WSPasswordCallback.SIGNATURE: {
					if ("client".equals(id)) {
						pwcb.setPassword("apache");
						// Returning ends handle, so callbacks after the first password callback in
						// the array are not visited.
						return;
					} else if ("service".equals(id)) {
						pwcb.setPassword("apache");
						return;
					} else {
						throw new UnsupportedCallbackException(callbacks[i],
								"check failed");
					}
				}

				case WSPasswordCallback.USERNAME_TOKEN:
					if ("client".equals(id)) {
						pwcb.setPassword("apache");
						return;
					} else if ("service".equals(id)) {
						pwcb.setPassword("apache");
						return;
					} else {
						throw new UnsupportedCallbackException(callbacks[i],
								"check failed");
					}

				// For an unknown-type username token the password sent by the caller is compared
				// instead of set; only the client identifier can pass.
				case WSPasswordCallback.USERNAME_TOKEN_UNKNOWN:
					if ("client".equals(id)
							&& "apache".equals(pwcb.getPassword())) {
						return;
					} else {
						throw new UnsupportedCallbackException(callbacks[i],
								"authentication failed");
					}

				// Any other usage value is refused.
				default: {
					throw new UnsupportedCallbackException(callbacks[i],
							"Authentication not supported");
				}
				}

			}
		}
	}
}
