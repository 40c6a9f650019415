/*
 * Checks the two inputs that decide which error-queue messages a run takes: the JMS selector the
 * container builds and the old-message schedule. The tests share System properties and a
 * last-process-time file, so each test sets what it needs and the @After method resets them.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.time.ZonedDateTime;

import org.junit.After;
import org.junit.Test;

/**
 * Which messages a run takes: old ones carry a SendingApp property, new ones none; either way only
 * those put on the queue before the run started.
 */
public class OldOrNewMessagesTest
{
	/**
	 * Written into the working directory as one properties line keyed by
	 * JMS_OLD_MESSAGE_LAST_PROCESS_TIME, and deleted after each test so no record leaks into the
	 * next.
	 */
	private static final File LAST_PROCESS_TIME = new File("last_process_time.properties");

	@After
	public void clear()
	{
		System.clearProperty(ErrorQueueConstant.IS_TIME_TO_PROCESS_OLD_MESSAGE);
		System.clearProperty(ErrorQueueConstant.JMS_OLD_MESSAGE_PROCESS_FREQUENCY);
		LAST_PROCESS_TIME.delete();
	}

	@Test
	public void selectorTakesOldOrNewMessagesSentBeforeTheRun()
	{
		// One second after the epoch at offset +0000, so the selector's upper bound comes out as
		// 1000 ms.
		System.setProperty(ErrorQueueConstant.DEFAULT_JMS_TIMESTAMP_END, "19700101000001+0000");
		ErrorQueueDefaultMessageListenerContainer container = new ErrorQueueDefaultMessageListenerContainer();

		System.setProperty(ErrorQueueConstant.IS_TIME_TO_PROCESS_OLD_MESSAGE, "Y");
		// The argument is replaced: the container builds its own selector from the old-message
		// flag and the timestamp end.
		container.setMessageSelector("ignored");
		assertEquals("SendingApp is not null and JMSTimestamp < 1000", container.getMessageSelector());

		System.clearProperty(ErrorQueueConstant.IS_TIME_TO_PROCESS_OLD_MESSAGE);
		container.setMessageSelector("ignored");
		assertEquals("SendingApp is null and JMSTimestamp < 1000", container.getMessageSelector());
	}

	@Test
	public void oldMessagesWhenNeverTakenOrLongerAgoThanTheFrequency() throws Exception
	{
		System.setProperty(ErrorQueueConstant.JMS_OLD_MESSAGE_PROCESS_FREQUENCY, "7");
		LAST_PROCESS_TIME.delete();
		assertTrue(ErrorQCleanUp.isTimeToProcessOldMessage());

		writeLastProcessTime(ZonedDateTime.now().minusDays(8));
		assertTrue(ErrorQCleanUp.isTimeToProcessOldMessage());

		writeLastProcessTime(ZonedDateTime.now().minusDays(6));
		assertFalse(ErrorQCleanUp.isTimeToProcessOldMessage());
	}

	private static void writeLastProcessTime(ZonedDateTime aTime) throws Exception
	{
		try (FileWriter writer = new FileWriter(LAST_PROCESS_TIME))
		{
			writer.write(ErrorQueueConstant.JMS_OLD_MESSAGE_LAST_PROCESS_TIME + "=" + TestSupport.dateTime(aTime) + "\n");
		}
	}
}
