package gov.va.med.cds.tools.cleanup.errorq;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Backs up one error-queue message in LOGGER.cds_errorq_message_backup. One instance holds one
 * message, so it is fetched anew for each message.
 */
public class ErrorQueueMessageDao
{
	private static String INSERT_BACKUP_STRING =
	    "insert into LOGGER.cds_errorq_message_backup " +
	    "(request_id, message_type, message_date_time, message_status, hl7_message, backup_date) " +
	    "values (?, ?, ?, ?, ?, sysdate)";

	private JdbcTemplate hdrJdbcTemplate;
	private String requestId;
	private String hl7Clob;
	private String messageDateTime;
	private String messageStatus;
	private String messageType;

	/**
	 * Inserts the message; a DataAccessException if the insert fails.
	 */
	public void save()
	{
		hdrJdbcTemplate.update(INSERT_BACKUP_STRING, requestId, messageType, messageDateTime, messageStatus, hl7Clob);
	}

	public void setHdrJdbcTemplate(JdbcTemplate aHdrJdbcTemplate)
	{
		this.hdrJdbcTemplate = aHdrJdbcTemplate;
	}

	public void setRequestId(String aRequestId)
	{
		this.requestId = aRequestId;
	}

	public void setHl7Clob(String anHl7Clob)
	{
		this.hl7Clob = anHl7Clob;
	}

	public void setMessageDateTime(String aMessageDateTime)
	{
		this.messageDateTime = aMessageDateTime;
	}

	public void setMessageStatus(String aMessageStatus)
	{
		this.messageStatus = aMessageStatus;
	}

	public void setMessageType(String aMessageType)
	{
		this.messageType = aMessageType;
	}
}
