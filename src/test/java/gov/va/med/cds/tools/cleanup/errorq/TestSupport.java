/*
 * Starts an embedded non-persistent ActiveMQ broker and an in-memory HSQLDB database loaded from
 * schema.sql, with System properties pointing at both before the run properties are loaded.
 * startStandIns must run before jdbc() returns a template; the helpers below then build HL7
 * messages and poll for rows.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import gov.va.med.cds.properties.PropertiesUtil;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jms.core.JmsTemplate;

/**
 * The stand-ins the tests run against: an embedded broker and an in-memory database with the shipped
 * schema, set in the System properties that the run properties would otherwise fill.
 */
final class TestSupport
{
	static final String CONTEXT = "classpath:gov/va/med/cds/tools/cleanup/errorq/errorQCleanUpContext.xml";
	/**
	 * With create=false the vm transport joins the broker already started under the name errorq
	 * rather than making its own, so the broker name set below must match.
	 */
	static final String BROKER_URL = "vm://errorq?create=false";
	static final String JDBC_URL = "jdbc:hsqldb:mem:errorq";
	static final String PID = "PID|1||1234V5678^^^USVHA&&0363^NI~666001234^^^USSSA&&0363^SS~7171234^^^USVHA&&0363^PI^VA FACILITY ID&500&L";

	private static BrokerService broker;
	private static JdbcTemplate jdbcTemplate;

	static synchronized void startStandIns() throws Exception
	{
		System.setProperty("jms.broker.url", BROKER_URL);
		System.setProperty("errorq.jdbc.url", JDBC_URL);
		new PropertiesUtil().loadSystemRunProperties(new byte[16], true);
		// Only the first call starts the broker and builds the schema; later calls reuse both, and
		// synchronized keeps two callers from starting two brokers.
		if (broker == null)
		{
			broker = new BrokerService();
			broker.setBrokerName("errorq");
			broker.setPersistent(false);
			broker.setUseJmx(false);
			broker.start();

			jdbcTemplate = new JdbcTemplate(new DriverManagerDataSource(JDBC_URL, "SA", ""));
			new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(jdbcTemplate.getDataSource());
		}
	}

	static JdbcTemplate jdbc()
	{
		return jdbcTemplate;
	}

	static JmsTemplate jms()
	{
		JmsTemplate jms = new JmsTemplate(new ActiveMQConnectionFactory(BROKER_URL));
		// Receives wait up to 10000 ms for a message before returning.
		jms.setReceiveTimeout(10000);
		return jms;
	}

	static String dateTime(ZonedDateTime aDateTime)
	{
		return aDateTime.format(DateTimeFormatter.ofPattern(ErrorQueueConstant.MESSAGE_FORMAT));
	}

	/**
	 * An HL7 v2.4 message from anApp, sent now, with the given segments after MSH.
	 */
	static String hl7(String anApp, String aFacility, String aType, String aControlId, String... aSegments)
	{
		return hl7Message(anApp, aFacility, "HDR", dateTime(ZonedDateTime.now()), aType, aControlId, aSegments);
	}

	static String hl7Message(String anApp, String aFacility, String aReceivingApp, String aDateTime, String aType, String aControlId, String... aSegments)
	{
		// Fields run: encoding characters, sending app, facility, receiving app, fixed receiving
		// facility 200HD, timestamp, empty security field, type, control id, processing id P,
		// version 2.4; each segment ends with a carriage return.
		StringBuilder message = new StringBuilder("MSH|^~\\&|" + anApp + "|" + aFacility + "|" + aReceivingApp + "|200HD|"
				+ aDateTime + "||" + aType + "|" + aControlId + "|P|2.4\r");
		for (String segment : aSegments)
			message.append(segment).append('\r');
		return message.toString();
	}

	/**
	 * Waits up to ten seconds for aCountSql to count a row.
	 */
	static void waitForRow(String aCountSql, Object... anArgs) throws InterruptedException
	{
		// At most 100 checks 100 ms apart, about ten seconds; it returns without error if no row
		// appears, so the caller must still assert on the row.
		for (int i = 0; i < 100 && jdbcTemplate.queryForObject(aCountSql, anArgs, Integer.class) == 0; i++)
			Thread.sleep(100);
	}
}
