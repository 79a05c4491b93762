/*
 * Supplies SAML attributes to a Rahas token service from configured name/namespace/value tuples.
 * On first use loadCfg reads the tuple file, properties or XML, into alTuples together with the
 * user-id placeholder, and loadExtractionCfg builds the configuration used to look up values. For
 * each tuple getSAMLAttribues substitutes the requesting principal's name into the value spec,
 * looks the result up and adds one single-valued attribute to the callback. Changing either file
 * name through its setter clears the cached data, so the next callback reloads it.
 */
package es.valroza.framework.services.xml.ws.axis2.sts;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationFactory;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;
import org.apache.rahas.RahasData;
import org.apache.rahas.impl.util.SAMLAttributeCallback;
import org.apache.rahas.impl.util.SAMLCallback;
import org.apache.rahas.impl.util.SAMLCallbackHandler;
import org.apache.rahas.impl.util.SAMLNameIdentifierCallback;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;

/**
 * 
 * SAML Callback Handler which builds the SAML attributes from configured
 * name/namespace/value tuples.
 * 
 */
public class CfgSAMLAttributeCallbackHandler implements SAMLCallbackHandler {

	/** Default tuple cfg filename */
	private final static String DEFAULT_TUPLE_CFG_NAME = "cfg-saml.properties";
	/** Default value extraction factory cfg filename */
	private final static String DEFAULT_FACTORY_CFG_NAME = "cfg-saml-factory.xml";
	/**
	 * A null or empty file name selects the matching default file when loading.
	 */
	private String tupleCfgFilename = null;
	private String factoryCfgFilename = null;

	/**
	 * Filled by loadCfg from the userid.placeholder property; it is used as a regular expression
	 * when substituted into value specs.
	 */
	private String userIdPlaceHolder = null;
	private final static String PROP_USERID_PLACEHOLDER = "userid.placeholder";

	private final static String PROP_NAMESPACE_PRE = "ns";
	private final static String PROP_NAMESPACE_DEFAULT = "ns.default";
	private final static String PROP_NAME_PRE = "name";
	private final static String PROP_SPEC_PRE = "spec";

	private static Logger log = Logger.getLogger(CfgSAMLAttributeCallbackHandler.class);
	/**
	 * Each entry is {name, namespace, value spec}, every element non-empty once loadCfg has
	 * accepted it.
	 */
	private List<String[]> alTuples;
	private Configuration valueExtractionConfiguration;

	public String getFactoryCfgName() {
		return factoryCfgFilename;
	}

	public void setFactoryCfgName(String factoryCfgName) {
		this.factoryCfgFilename = factoryCfgName;
		// Clearing the cached configuration forces loadExtractionCfg on the next callback.
		this.valueExtractionConfiguration = null;
	}

	public String getCfgName() {
		return tupleCfgFilename;
	}

	public void setCfgName(String cfgName) {
		this.tupleCfgFilename = cfgName;
		// Dropping the tuples forces loadCfg, and with it a fresh placeholder, on the next
		// callback.
		this.alTuples = null;
	}

	public void handle(SAMLCallback samlCallback) throws SAMLException {

		// An empty tuple list counts as not loaded, so a file that defines no tuples is read again
		// on every callback.
		if (alTuples == null || alTuples.size() == 0) {
			// configuration is loaded lazily on first use
			loadCfg();
		}

		if (valueExtractionConfiguration == null) {
			// configuration is loaded lazily on first use
			loadExtractionCfg();
		}

		// Attribute callbacks need a principal on the request data, whose name becomes the user
		// id; name-identifier callbacks are only logged, and other callback types are ignored.
		if (samlCallback.getCallbackType() == SAMLCallback.ATTR_CALLBACK) {
			SAMLAttributeCallback samlAC = (SAMLAttributeCallback) samlCallback;
			RahasData reqData = samlAC.getData();

			// get principal to construct username
			Principal samlPrincipal = reqData.getPrincipal();
			String userIdName = samlPrincipal.getName();

			getSAMLAttribues(samlAC, userIdName);
		} else if (samlCallback.getCallbackType() == SAMLCallback.NAME_IDENTIFIER_CALLBACK) {
			SAMLNameIdentifierCallback cb = (SAMLNameIdentifierCallback) samlCallback;

			SAMLNameIdentifier nameId = cb.getNameId();
			String idName = nameId.getName();
			String idQualifier = nameId.getNameQualifier();
			String idFormat = nameId.getFormat();

			log.debug("saml:NameIdentifier [" + idFormat + "|" + idQualifier + "|"
					+ idName + "]");

		}
	}

	public void getSAMLAttribues(SAMLAttributeCallback samlAC, String userIdName) {

		SAMLAttribute attribute = null;

		if (alTuples == null || alTuples.size() == 0) {
			loadCfg();
		}

		if (valueExtractionConfiguration == null) {
			loadExtractionCfg();
		}

		log.debug("User Id: " + userIdName);
		// loop thru tuple
		for (String[] tupel : alTuples) {
			attribute = null;
			String name = tupel[0];
			String namespace = tupel[1];
			String valueSpec = tupel[2];

			// Example: with placeholder %USER%, spec user.%USER%.role and user bob, the spec
			// becomes user.bob.role; quoteReplacement keeps dollar signs or backslashes in the
			// user id literal.
			if (userIdPlaceHolder != null && userIdPlaceHolder.length() > 0) {
				valueSpec = valueSpec.replaceAll("(?:" + userIdPlaceHolder + ")",
						Matcher.quoteReplacement(userIdName));
			}

			// A spec with no non-empty value in the extraction configuration is used as the value
			// itself, so user.bob.role would then become the literal attribute value.
			String value = valueExtractionConfiguration.getString(valueSpec);
			if (value == null || value.length() == 0) {
				value = valueSpec;
			}

			try {
				// creating a new SAMLAttribute
				if (name != null && namespace != null) {
					attribute = new SAMLAttribute();
					attribute.setName(name);
					attribute.setNamespace(namespace);
					attribute.setValues(Arrays.asList(new String[] { value }));
				}
			} catch (SAMLException e) {
				// SAML construction errors surface as IllegalArgumentException naming the failing
				// tuple.
				throw new IllegalArgumentException("Couldn't create SAML attribute ["
						+ name + "|" + namespace + "|" + value + "]", e);
			}

			if (attribute != null) {
				// adding the SAMLAttribute
				samlAC.addAttributes(attribute);
			}

		}
	}

	protected void loadExtractionCfg() {
		String tmpCfgName = null;
		if (factoryCfgFilename == null || factoryCfgFilename.length() == 0) {
			tmpCfgName = DEFAULT_FACTORY_CFG_NAME;
		} else {
			tmpCfgName = factoryCfgFilename;
		}

		// The factory file describes which configuration sources to combine, and getConfiguration
		// loads them as one configuration.
		ConfigurationFactory factory = new ConfigurationFactory(tmpCfgName);

		try {
			this.valueExtractionConfiguration = factory.getConfiguration();
		} catch (ConfigurationException e) {
			throw new IllegalArgumentException(
					"Couldn't load value extraction cfg from " + tmpCfgName, e);
		}

		return;
	}

	protected void loadCfg() {
		String tmpCfgName = null;
		Configuration samlCfg = null;
		// choosing the saml configuration file
		if (tupleCfgFilename == null || tupleCfgFilename.length() == 0) {
			tmpCfgName = DEFAULT_TUPLE_CFG_NAME;
		} else {
			tmpCfgName = tupleCfgFilename;
		}

		// loading saml configuration
		try {
			// The loader is chosen by file extension; any other extension is rejected before
			// anything is read.
			if (tmpCfgName.endsWith(".properties")) {
				samlCfg = new PropertiesConfiguration(tmpCfgName);
			} else if (tmpCfgName.endsWith(".xml")) {
				samlCfg = new XMLConfiguration(tmpCfgName);
			} else {
				throw new IllegalArgumentException(
						"Wrong tupel configuration file: only .properties and .xml, was: "
								+ tmpCfgName);
			}
		} catch (ConfigurationException e) {
			throw new IllegalArgumentException("Couldn't load tuple cfg from "
					+ tmpCfgName, e);
		}

		// getting placeholder for the user id
		userIdPlaceHolder = samlCfg.getString(PROP_USERID_PLACEHOLDER);
		// checking on default namespace
		String defaultNamespace = samlCfg.getString(PROP_NAMESPACE_DEFAULT);

		// getting the attribute name keys
		Iterator itNameKeys = samlCfg.getKeys(PROP_NAME_PRE);

		// The list is replaced rather than appended to, so a reload drops tuples read earlier.
		alTuples = new ArrayList<String[]>();
		String tmpName, tmpNs, tmpSpec = null;
		String[] tuple = null;
		while (itNameKeys.hasNext()) {
			tmpName = (String) itNameKeys.next();
			// removing the default namespace, if present
			if (tmpName.equals(PROP_NAMESPACE_DEFAULT)) {
				continue;
			}
			// creating a tuple-[x] based on name
			tuple = new String[3];
			// The text after the name prefix links the three keys: name.1 gives the suffix .1, so
			// the namespace is read from ns.1 and the spec from spec.1.
			String tupleId = tmpName.substring(PROP_NAME_PRE.length());
			tmpNs = PROP_NAMESPACE_PRE + tupleId;
			tmpSpec = PROP_SPEC_PRE + tupleId;

			tuple[0] = samlCfg.getString(tmpName);
			tuple[1] = samlCfg.getString(tmpNs);

			// adding the default namespace, if no other namespace is given
			if ((tuple[1] == null || tuple[1].length() == 0) && defaultNamespace != null
					&& defaultNamespace.length() > 0) {
				// Example: with no ns.1 entry and ns.default=urn:x, the tuple takes urn:x as its
				// namespace.
				tuple[1] = defaultNamespace;
			}

			tuple[2] = samlCfg.getString(tmpSpec);

			// check on null or empty
			for (int i = 0; i < 3; i++) {
				// A missing or empty name, namespace or spec aborts the load with an
				// IllegalArgumentException listing all three values.
				if (tuple[i] == null || tuple[i].length() == 0) {

					throw new IllegalArgumentException("Incorrect spec: [name="
							+ tuple[0] + "|" + "ns=" + tuple[1] + "|" + "spec="
							+ tuple[2] + "]");
				}
			}

			// adding tupel
			alTuples.add(tuple);
		}
	}

}
