package gov.va.med.cds.tools.cleanup.errorq;

import static gov.va.med.cds.tools.cleanup.errorq.TestSupport.PID;
import static gov.va.med.cds.tools.cleanup.errorq.TestSupport.hl7;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.core.JmsTemplate;

/**
 * Messages through the real context, from the error queue to their outcome.
 */
public class ErrorQCleanUpContextTest
{
	private static final String ERROR_QUEUE = "HL7ERRORQ";
	private static final String LOG_ROW = "select * from LOGGER.cds_errorq_process_log where request_id = ?";
	// a failure's last write is how it was put back
	private static final String DONE = "select count(*) from LOGGER.cds_errorq_process_log where request_id = ? and (success = 'T' or queued_for_reprocess is not null)";

	private static ClassPathXmlApplicationContext context;
	private static JmsTemplate jms;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void startListener() throws Exception
	{
		TestSupport.startStandIns();
		// new messages, sent up to an hour from now
		System.clearProperty(ErrorQueueConstant.IS_TIME_TO_PROCESS_OLD_MESSAGE);
		System.setProperty(ErrorQueueConstant.DEFAULT_JMS_TIMESTAMP_END, TestSupport.dateTime(ZonedDateTime.now().plusHours(1)));
		context = new ClassPathXmlApplicationContext(TestSupport.CONTEXT);
		context.getBean("errorQueueListenerContainer", ErrorQueueDefaultMessageListenerContainer.class).start();
		jms = TestSupport.jms();
		jdbc = TestSupport.jdbc();
	}

	@AfterClass
	public static void stopListener()
	{
		context.close();
	}

	private static Map<String, Object> process(String aMessage, String aControlId) throws Exception
	{
		jms.send(ERROR_QUEUE, session -> session.createTextMessage(aMessage));
		TestSupport.waitForRow(DONE, aControlId);
		return jdbc.queryForMap(LOG_ROW, aControlId);
	}

	private static Message receive(String aQueue, String aControlId)
	{
		return jms.receiveSelected(aQueue, "MessageControlId = '" + aControlId + "'");
	}

	private static String body(Message aMessage) throws Exception
	{
		BytesMessage bytes = (BytesMessage) aMessage;
		byte[] body = new byte[(int) bytes.getBodyLength()];
		bytes.readBytes(body);
		return new String(body, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void forwardsToItsApplicationQueueWithTrackingPropertiesAndLogsIt() throws Exception
	{
		String dateTime = TestSupport.dateTime(ZonedDateTime.now());
		String message = TestSupport.hl7Message("HDRVTLS", "500^ALBANY", "HDR", dateTime, "ORU^R01", "V1", PID, "OBR|1||V1^500^HDRVTLS^L|VITALS", "OBX|1|NM|TEMP||98.6");
		jms.send(ERROR_QUEUE, session -> session.createTextMessage(message));

		Message forwarded = receive("VITALS_QUEUE", "V1");
		assertTrue(body(forwarded).startsWith("MSH|^~\\&|HDRVTLS|500^ALBANY|"));
		assertEquals("HDRVTLS", forwarded.getStringProperty("SendingApp"));
		assertEquals("ALBANY", forwarded.getStringProperty("SendingFacility"));
		assertEquals(dateTime, forwarded.getStringProperty("MessageDateTime"));
		assertEquals(1, forwarded.getIntProperty("CDSNumTimesProcessed"));

		TestSupport.waitForRow(DONE, "V1");
		Map<String, Object> row = jdbc.queryForMap(LOG_ROW, "V1");
		assertEquals("T", row.get("SUCCESS"));
		assertEquals("T", row.get("DECODED"));
		assertEquals("N", row.get("DUPLICATE"));
		assertEquals("regular", row.get("MESSAGE_STYLE"));
		assertEquals("HDRVTLS", row.get("SENDING_APP"));
		assertEquals(dateTime, row.get("MESSAGE_DATE_TIME"));
		assertEquals("500", row.get("FACILITY_ID"));
		assertTrue(((String) row.get("MESSAGE_TYPE")).endsWith("ActiveMQTextMessage / ca.uhn.hl7v2.model.v24.message.ORU_R01"));
	}

	@Test
	public void labMessageInMllpBytesIsRepairedAndNeverADuplicate() throws Exception
	{
		// LAB.LAB_TEST_PRM is not in the schema: a duplicate check would fail
		String message = hl7("LA7LAB", "508^ATLANTA", "ORU^R01", "L1", PID, "OBR|1||L1^508^LA7LAB^L|CHEM", "OBX|1||GLU||\"\"|mg/dL");
		jms.send(ERROR_QUEUE, session -> {
			BytesMessage bytes = session.createBytesMessage();
			bytes.writeBytes(("\u000b" + message + "\u001c\r").getBytes(StandardCharsets.ISO_8859_1));
			return bytes;
		});

		String forwarded = body(receive("LAB_QUEUE", "L1"));
		assertTrue(forwarded, forwarded.contains("OBX|1||GLU|||mg/dL"));
		assertTrue(forwarded, !forwarded.contains("\"\"") && forwarded.startsWith("MSH|"));
		TestSupport.waitForRow(DONE, "L1");
		assertEquals("N", jdbc.queryForMap(LOG_ROW, "L1").get("DUPLICATE"));
	}

	@Test
	public void duplicateByObr3OrOrc3IsNotForwarded() throws Exception
	{
		String dateTime = TestSupport.dateTime(ZonedDateTime.now());
		jdbc.update("insert into HDR.VITALSIGNS values ('V2', '500', 'HDRVTLS', 'L', ?)", dateTime);
		jdbc.update("insert into HDR.PHARMACY_PRESCRIPTION values ('P2', '500', 'HDRPRES', 'L', ?)", dateTime);

		Map<String, Object> vitals = process(TestSupport.hl7Message("HDRVTLS", "500^ALBANY", "HDR", dateTime, "ORU^R01", "V2", PID, "OBR|1||V2^500^HDRVTLS^L|VITALS"), "V2");
		Map<String, Object> pharmacy = process(TestSupport.hl7Message("HDRPRES", "500^ALBANY", "HDR", dateTime, "RDS^O13", "P2", PID, "ORC|RE||P2^500^HDRPRES^L", "RXD|1|ASPIRIN"), "P2");

		assertEquals("Y", vitals.get("DUPLICATE"));
		assertEquals("T", vitals.get("SUCCESS"));
		assertEquals("Y", pharmacy.get("DUPLICATE"));
		jms.setReceiveTimeout(1000);
		assertNull(receive("VITALS_QUEUE", "V2"));
		assertNull(receive("PHARMACY_QUEUE", "P2"));
		jms.setReceiveTimeout(10000);
	}

	@Test
	public void pharmacyLineBreaksInRxeAreJoined() throws Exception
	{
		jms.send(ERROR_QUEUE, session -> session.createTextMessage(hl7("HDRPRES", "500^ALBANY", "RDS^O13", "P3", PID,
				"ORC|RE||P3^500^HDRPRES^L", "RXE|1|ASPIRIN 81MG\rTAKE ONE DAILY", "RXR|PO", "RXD|1|ASPIRIN")));

		String forwarded = body(receive("PHARMACY_QUEUE", "P3"));
		assertTrue(forwarded, forwarded.contains("RXE|1|ASPIRIN 81MG TAKE ONE DAILY\r"));
	}

	@Test
	public void outOfDateMessageIsBackedUpAndRemoved() throws Exception
	{
		String dateTime = TestSupport.dateTime(ZonedDateTime.now().minusDays(31));
		String message = TestSupport.hl7Message("HDRVTLS", "500^ALBANY", "HDR", dateTime, "ORU^R01", "V3", PID, "OBR|1||V3^500^HDRVTLS^L|VITALS");

		Map<String, Object> row = process(message, "V3");

		assertEquals("R", row.get("QUEUED_FOR_REPROCESS"));
		Map<String, Object> backup = jdbc.queryForMap("select * from LOGGER.cds_errorq_message_backup where request_id = 'V3'");
		assertEquals("BK", backup.get("MESSAGE_STATUS"));
		assertEquals("HDRVTLS", backup.get("MESSAGE_TYPE"));
		assertEquals(dateTime, backup.get("MESSAGE_DATE_TIME"));
		assertEquals(message, jdbc.queryForObject("select hl7_message from LOGGER.cds_errorq_message_backup where request_id = 'V3'", String.class));
	}

	@Test
	public void failuresArePutBackOnTheErrorQueue() throws Exception
	{
		// no facility in MSH-4: marked processed with error, with the text from exceptionsMap
		String noFacility = hl7("HDRVTLS", "", "ORU^R01", "V4", PID, "OBR|1||V4^500^HDRVTLS^L|VITALS");
		Map<String, Object> row = process(noFacility, "V4");

		TextMessage putBack = (TextMessage) receive(ERROR_QUEUE, "V4");
		assertEquals(noFacility, putBack.getText());
		assertEquals("No sending facility in MSH 4", putBack.getStringProperty(ErrorQListener.PROCESSED_WITH_ERROR));
		assertEquals("HDRVTLS", putBack.getStringProperty("SendingApp"));
		assertEquals(1, putBack.getJMSPriority());
		assertEquals("F", row.get("SUCCESS"));
		assertEquals("N", row.get("QUEUED_FOR_REPROCESS"));
		assertEquals("No sending facility in MSH 4", row.get("EXCEPTION_TYPE"));
		assertEquals("MSH 4.1 and MSH 4.2 in the message are empty", row.get("EQ_PROCESS_EXCEPTION_DETAIL"));

		// an HL7 error with no text of its own in exceptionsMap
		row = process(hl7("HDRVTLS", "500^ALBANY", "ORU^R01", "V5", "PID|1||1234^^^500^PI", "OBR|1||V5^500^HDRVTLS^L|VITALS"), "V5");
		assertEquals("HL7 message could not be read", receive(ERROR_QUEUE, "V5").getStringProperty(ErrorQListener.PROCESSED_WITH_ERROR));
		assertEquals("N", row.get("QUEUED_FOR_REPROCESS"));

		// a well-formed header on a body that HAPI rejects
		String unknownVersion = hl7("HDRVTLS", "500^ALBANY", "ORU^R01", "V7", PID).replace("|P|2.4", "|P|9.9");
		jms.send(ERROR_QUEUE, session -> session.createTextMessage(unknownVersion));
		assertEquals("HL7 message could not be read", receive(ERROR_QUEUE, "V7").getStringProperty(ErrorQListener.PROCESSED_WITH_ERROR));

		// any other runtime error: re-queued as it was, at low priority
		String lowPriority = TestSupport.hl7Message("HDRVTLS", "500^ALBANY", "HDR", "20261201", "ORU^R01", "V6", PID, "OBR|1||V6^500^HDRVTLS^L|VITALS", "NTE|1||Pe\u00f1a");
		row = process(lowPriority, "V6");
		Message requeued = receive(ERROR_QUEUE, "V6");
		assertEquals(lowPriority, ((TextMessage) requeued).getText());
		assertNull(requeued.getStringProperty(ErrorQListener.PROCESSED_WITH_ERROR));
		assertEquals(1, requeued.getJMSPriority());
		assertEquals("Y", row.get("QUEUED_FOR_REPROCESS"));
		assertEquals("F", row.get("SUCCESS"));
	}

	@Test
	public void tiuGoesByReceivingApplicationWithMsaControlIdAsCorrelationId() throws Exception
	{
		jms.send(ERROR_QUEUE, session -> session.createTextMessage(TestSupport.hl7Message("TIUHL7", "500^ALBANY", "HDRTIU",
				TestSupport.dateTime(ZonedDateTime.now()), "ACK^R01", "T1", "MSA|AA|ORIG1")));

		Message forwarded = receive("TIU_QUEUE", "T1");
		assertEquals("ORIG1", forwarded.getJMSCorrelationID());
		assertEquals("TIUHL7", forwarded.getStringProperty("SendingApp"));

		// a TIU note result: its record id read from OBR-3, with no HDR table to check
		Map<String, Object> row = process(TestSupport.hl7Message("TIUHL7", "500^ALBANY", "HDRTIU", TestSupport.dateTime(ZonedDateTime.now()),
				"ORU^R01", "T2", PID, "OBR|1||T2^500^TIUHL7^L|NOTE"), "T2");
		assertEquals("TIUHL7", receive("TIU_QUEUE", "T2").getStringProperty("SendingApp"));
		assertEquals("T", row.get("SUCCESS"));
	}

	@Test
	public void facilityRepairsFromTheFacilityMap() throws Exception
	{
		// MSH-4-2 empty: the name of station 508
		jms.send(ERROR_QUEUE, session -> session.createTextMessage(hl7("HDRVTLS", "508", "ORU^R01", "F1", PID, "OBR|1||F1^508^HDRVTLS^L|VITALS")));
		assertTrue(body(receive("VITALS_QUEUE", "F1")).startsWith("MSH|^~\\&|HDRVTLS|508^ATLANTA|"));

		// station 200: the station is the start of the message control id
		jms.send(ERROR_QUEUE, session -> session.createTextMessage(hl7("HDRVTLS", "200", "ORU^R01", "508F2", PID, "OBR|1||F2^200^HDRVTLS^L|VITALS")));
		String station200 = body(receive("VITALS_QUEUE", "508F2"));
		assertTrue(station200, station200.startsWith("MSH|^~\\&|HDRVTLS|200^ATLANTA|"));
		assertTrue(station200, station200.contains("^PI^VA FACILITY ID&508&L"));

		// MSH-4-1 and PID-3(2)-6-2 empty: PID-3(2)-6-2 is the station of the name
		jms.send(ERROR_QUEUE, session -> session.createTextMessage(hl7("HDRVTLS", "^BAY PINES", "ORU^R01", "F3",
				PID.replace("VA FACILITY ID&500&L", ""), "OBR|1||F3^516^HDRVTLS^L|VITALS")));
		assertTrue(body(receive("VITALS_QUEUE", "F3")).contains("^PI^&516"));
	}

	@Test
	public void graphAndRejectableMessagesAreDiscardedWithANote() throws Exception
	{
		jms.send(ERROR_QUEUE, session -> session.createTextMessage("<graph><node>MPI</node></graph>"));
		TestSupport.waitForRow("select count(*) from LOGGER.cds_errorq_process_log where message_style = 'graph' and success = 'T'");
		assertEquals("Discarding MPI correlation message", jdbc.queryForObject(
				"select cds_exception_detail from LOGGER.cds_errorq_process_log where message_style = 'graph'", String.class));

		Map<String, Object> row = process(hl7("HDRTEST", "500^ALBANY", "ORU^R01", "R1", PID, "OBR|1||R1^500^HDRTEST^L|VITALS"), "R1");
		assertEquals("T", row.get("SUCCESS"));
		assertEquals("Discarding message based on Sending Application:HDRTEST", row.get("CDS_EXCEPTION_DETAIL"));
	}

	@Test
	public void messageSeenAgainTakesOverItsEarlierRow() throws Exception
	{
		String message = hl7("MPIF TRIGGER", "500^ALBANY", "ADT^A08", "M1", PID);
		long firstRow = ((Number) process(message, "M1").get("ERRORQ_PROCESS_LOG_ID")).longValue();
		jdbc.update("update LOGGER.cds_errorq_process_log set success = null where request_id = 'M1'");

		Map<String, Object> row = process(message, "M1");

		assertEquals(firstRow, ((Number) row.get("ERRORQ_PROCESS_LOG_ID")).longValue());
		assertEquals("T", row.get("SUCCESS"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from LOGGER.cds_errorq_process_log where errorq_process_log_id > ? and request_id is null and message_style = 'regular'", new Object[] {firstRow}, Integer.class));
	}

	@Test
	public void errorResponsesGoByRemoveRejectionReprocessListsOrTheDefault() throws Exception
	{
		// the response's error section is the message's ORC-3 identity
		ClinicalMessageHandler handler = context.getBean("clinicalMessageHandler", ClinicalMessageHandler.class);
		handler.setClinicalMessageCommand((hl7, audit) -> "<errorSection>" + hl7.substring(hl7.indexOf("ORC|RE||") + 8, hl7.indexOf("^500^HDRPRES")) + "</errorSection>");
		try
		{
			assertEquals("R", process(pharmacy("E1 DUPLICATE_MESSAGE"), "E1 DUPLICATE_MESSAGE").get("QUEUED_FOR_REPROCESS"));
			assertEquals("N", process(pharmacy("E2 VDEF"), "E2 VDEF").get("QUEUED_FOR_REPROCESS"));
			assertEquals("Unknown VDEF VUID in message", receive(ERROR_QUEUE, "E2 VDEF").getStringProperty(ErrorQListener.PROCESSED_WITH_ERROR));
			assertEquals("Y", process(pharmacy("E3 Error sending message to queue"), "E3 Error sending message to queue").get("QUEUED_FOR_REPROCESS"));
			assertEquals("HDR II operation failed", process(pharmacy("E4 HDRII_OPERATION_FAILED"), "E4 HDRII_OPERATION_FAILED").get("EXCEPTION_TYPE"));
			assertTrue(((String) process(pharmacy("E5 OTHER"), "E5 OTHER").get("EXCEPTION_TYPE")).startsWith("Failure to process the message in CDS or message mediator."));
			jms.setReceiveTimeout(1000);
			assertNull(receive(ERROR_QUEUE, "E1 DUPLICATE_MESSAGE"));
		}
		finally
		{
			jms.setReceiveTimeout(10000);
			handler.setClinicalMessageCommand(context.getBean("processClinicalMessageCommand", ProcessClinicalMessageCommand.class));
		}
	}

	/** A pharmacy message whose ORC-3 identity is its control id. */
	private static String pharmacy(String aControlId)
	{
		return hl7("HDRPRES", "500^ALBANY", "RDS^O13", aControlId, PID, "ORC|RE||" + aControlId + "^500^HDRPRES^L", "RXD|1|ASPIRIN");
	}
}
