package gov.va.med.cds.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads the run properties into the System properties.
 */
public class PropertiesUtil
{
	private static Log logger = LogFactory.getLog(PropertiesUtil.class);

	public static final String RUN_PROPERTIES = "errorQCleanUpRun.properties";

	/**
	 * Loads RUN_PROPERTIES from the classpath. The values are taken as plain text: the initialization
	 * vector, meant for encrypted values, is not used.
	 * 
	 * @param anInitializationVector initialization vector for encrypted values
	 * @param aKeepSystemValues true: a property already set, as with -D, keeps its value
	 * @throws IOException if the file is missing or cannot be read
	 */
	public void loadSystemRunProperties(byte[] anInitializationVector, boolean aKeepSystemValues) throws IOException
	{
		Properties runProperties = new Properties();
		InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(RUN_PROPERTIES);
		if (in == null)
			throw new IOException(RUN_PROPERTIES + " is not on the classpath");
		try
		{
			runProperties.load(in);
		}
		finally
		{
			in.close();
		}

		for (String name : runProperties.stringPropertyNames())
		{
			if (!aKeepSystemValues || System.getProperty(name) == null)
				System.setProperty(name, runProperties.getProperty(name));
		}

		if (logger.isInfoEnabled())
			logger.info("Loaded run properties from " + RUN_PROPERTIES);
	}
}
