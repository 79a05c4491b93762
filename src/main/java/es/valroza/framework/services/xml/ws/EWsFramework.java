package es.valroza.framework.services.xml.ws;

/**
 * WebService frameworks which a SOAP Header extractor is provided for.
 */
public enum EWsFramework {
	AXIS2("Axis2", "1.5.6");
	private String name;
	private String version;
	public String getName() {
		return name;
	}
	public String getVersion() {
		return version;
	}
	EWsFramework(String name, String version) {
		this.name = name;
		this.version = version;
	}
}
