/*
 * Starts ErrorQCleanUp.main on a separate thread, polls the platform MBean server until the
 * ErrorQCleanUp bean reports Running, then invokes its shutdown operation. It then checks that the
 * thread ended within 30 seconds, that the newest run-log row has its dates and count filled in,
 * and that the last old-message process time was recorded. The @After step unregisters the bean
 * and clears the system properties and the last_process_time.properties file, so the next run
 * starts with no recorded time.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;

/**
 * A whole run from main, ended early through its management operations.
 */
public class ErrorQCleanUpRunTest
{
	private static final File LAST_PROCESS_TIME = new File("last_process_time.properties");
	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	private ObjectName name;

	@After
	public void clear() throws Exception
	{
		// the run leaves its context open
		if (server.isRegistered(name))
			server.unregisterMBean(name);
		System.clearProperty("errorq.cleanup.run.duration");
		System.clearProperty(ErrorQueueConstant.IS_TIME_TO_PROCESS_OLD_MESSAGE);
		LAST_PROCESS_TIME.delete();
	}

	@Test
	public void runIsRecordedAndEndsEarlyOnShutdownOverJmx() throws Exception
	{
		TestSupport.startStandIns();
		name = new ObjectName("gov.va.med.cds.tools.cleanup.errorq:name=ErrorQCleanUp");
		System.setProperty("errorq.cleanup.run.duration", "1");
		System.setProperty(ErrorQueueConstant.JMS_OLD_MESSAGE_PROCESS_FREQUENCY, "7");
		LAST_PROCESS_TIME.delete();
		Thread run = new Thread(() -> ErrorQCleanUp.main(new String[0]));
		long started = System.currentTimeMillis();
		run.start();

		// Polls at most 100 times, 100 ms apart, so it waits about 10 seconds at most. Because of
		// the &&, getAttribute is only read once isRegistered is true, so a bean that is not yet
		// registered does not throw here.
		for (int i = 0; i < 100 && !(server.isRegistered(name) && Boolean.TRUE.equals(server.getAttribute(name, "Running"))); i++)
			Thread.sleep(100);
		assertEquals("ErrorQCleanUp state is RUNNING", server.getAttribute(name, "Status"));
		assertEquals(1, server.getAttribute(name, "CurrentConsumerCount"));

		server.invoke(name, "shutdown", null, null);
		// join returns after 30 seconds even if the thread is still alive, so the isAlive and
		// elapsed-time checks below catch a shutdown that did not end the run.
		run.join(30000);

		assertFalse(run.isAlive());
		assertTrue(System.currentTimeMillis() - started < 30000);
		// The row with the highest id is taken as this run's row, since earlier runs can leave
		// rows in the same table.
		Map<String, Object> runRow = TestSupport.jdbc().queryForMap(
				"select * from LOGGER.cds_eq_process_run_log where eq_process_run_log_id = (select max(eq_process_run_log_id) from LOGGER.cds_eq_process_run_log)");
		assertEquals(TestSupport.CONTEXT, runRow.get("CONFIG_FILE"));
		assertNotNull(runRow.get("START_DATE"));
		assertNotNull(runRow.get("FINISH_DATE"));
		assertNotNull(runRow.get("PROCESSED_COUNT"));
		// no time recorded yet: an old-message run, which records its start
		assertEquals(System.getProperty(ErrorQueueConstant.DEFAULT_JMS_TIMESTAMP_END), ErrorQCleanUp.getLastOldMessageProcessTime());
	}
}
