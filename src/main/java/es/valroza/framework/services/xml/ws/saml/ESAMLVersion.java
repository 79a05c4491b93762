/*
 * SAML versions with display labels used in unsupported-version error messages.
 */
package es.valroza.framework.services.xml.ws.saml;

public enum ESAMLVersion {
	SAML11("SAML 1.1"), SAML20("SAML 2.0");
	private String name;
	public String getName() {
		return name;
	}
	ESAMLVersion(String name) {
		this.name = name;
	}
}
