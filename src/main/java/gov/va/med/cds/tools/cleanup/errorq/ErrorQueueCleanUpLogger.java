/*
 * Writes the history of error-queue processing to two database tables through a JdbcTemplate: one
 * row per message in cds_errorq_process_log and one row per run in cds_eq_process_run_log.
 * logStart takes a sequence id, inserts the message row and keeps the id in the logId field. Later
 * calls, such as the property setters, logParseInfo, logError and logComplete, update the row that
 * logId names, so logStart must run first for each message. logError and logComplete read the
 * processing count from the GlobalValueObject that ErrorQueueThreadLocal holds for the calling
 * thread. Because logId is one instance field, an instance tracks one message at a time.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.annotation.Resource;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;

public class ErrorQueueCleanUpLogger
{
	private static String QUERY_PROCESS_LOG_ID_STRING = "select seq_errorq_process_log_id.nextval from dual";
	private static String QUERY_PROCESS_RUN_LOG_ID_STRING = "select seq_eq_process_run_log_id.nextval from dual";
	
	private static String LOG_START_STRING =
	    "insert into LOGGER.cds_errorq_process_log " +
	    "columns ( " +
	    "  errorq_process_log_id, " +
	    "  message_type, " +
	    "  first_process_date" + 
	    ") values ( " +
	    "  ?, " +
	    "  ?, " +
	    "  sysdate) ";	

	private static String LOG_COMPLETE_STRING =
	    "update LOGGER.cds_errorq_process_log set success = 'T', num_times_processed = ?, last_process_date = sysdate " +
	    " where errorq_process_log_id = ? ";
	
	private static String DELETE_LOG_STRING =
	   "delete from LOGGER.cds_errorq_process_log where errorq_process_log_id = ?";
	
	private static String LOG_PARSE_INFO_STRING =
	    "select count(errorq_process_log_id) from LOGGER.cds_errorq_process_log " +
	    "where REQUEST_ID = ? and SENDING_APP = ? and MESSAGE_DATE_TIME = ?";	

	private static String SELECT_PROCESS_LOG_ID_STRING =
	    "select errorq_process_log_id from LOGGER.cds_errorq_process_log " +
	    "where REQUEST_ID = ? and SENDING_APP = ? and MESSAGE_DATE_TIME = ?";	
	
	private static String LOG_ERROR_STRING =
	    "update LOGGER.cds_errorq_process_log set success = 'F', last_process_date = sysdate " +
	    ", num_times_processed = ?, eq_process_exception_detail = ? where errorq_process_log_id = ?";
	
	private static String LOG_CDS_EXCEPTION_DETAIL_STRING =
	    "update LOGGER.cds_errorq_process_log set cds_exception_detail = ? " +
	    "where errorq_process_log_id = ?";
	
	private static String UPDATE_PROPERTY_STRING =
	    "update LOGGER.cds_errorq_process_log set last_process_date = sysdate";
	
	private static String LOG_MESSAGE_TYPE_STRING =
	    "update LOGGER.cds_errorq_process_log set message_type = message_type || ' / ' || ? " +
	    " where errorq_process_log_id = ?";
	
	private static String ADD_LOG_STYLE_STRING =
	    "update LOGGER.cds_errorq_process_log set message_style = message_style || ' / ' || ? " +
	    " where errorq_process_log_id = ?";
	
	private static String LOG_PROCESS_START_STRING =
	    "insert into LOGGER.cds_eq_process_run_log " + 
	    "columns (eq_process_run_log_id, config_file, start_date) " +
	    " values (?, ?, sysdate)" ;
	
	private static String LOG_PROCESS_FINISH_STRING =
	    "update LOGGER.cds_eq_process_run_log set finish_date = sysdate, processed_count = ? where eq_process_run_log_id = ? ";

	 private static Log logger = LogFactory.getLog(ErrorQueueCleanUpLogger.class);

	private JdbcTemplate hdrJdbcTemplate;
	/**
	 * Id of the current message row. It is 0 until logStart succeeds, and logParseInfo may replace
	 * it with the id of an existing row.
	 */
	private long logId = 0;
	
	public void logComplete()
	{
	    // The calling thread must have set ErrorQueueThreadLocal first; otherwise gvo is null and
	    // the next line throws NullPointerException.
	    GlobalValueObject gvo = ErrorQueueThreadLocal.get();

		logUpdate(LOG_COMPLETE_STRING, gvo.getNumberOfTimeMessageProcessed(), logId);
	}
		
	/**
	 * Runs one parameterised update. Integrity violations are logged and rethrown so that
	 * logParseInfo can retry. Any other exception is logged and swallowed, so the caller cannot
	 * tell the write failed.
	 */
	private void logUpdate(String anUpdateString, Object... anArgs)
	{
		if (logger.isDebugEnabled())
			logger.debug("trying to log with SQL: " + anUpdateString + "(" + anArgs + ")");

		try
		{
			hdrJdbcTemplate.update(anUpdateString, anArgs);
		}
		catch (DataIntegrityViolationException e)
		{
			logger.fatal("DataIntegrityViolationException at database.", e);
			throw e;
		}
		catch (Exception e)
		{
			logger.fatal("Could not log to database.", e);
		}
	}

	private void deleteLog(long aLogId)
	{
		logUpdate(DELETE_LOG_STRING, aLogId);
	}
	
	/**
	 * Arguments come in name/value pairs. Column names are written into the SQL text and values
	 * are passed as bind parameters. For example, logFacility("12", "X") builds "... set
	 * last_process_date = sysdate, facility_id = ? , facility_name = ? where errorq_process_log_id
	 * = ?" with the values [12, X, logId].
	 */
	private void logUpdateProperty(String... aPropertyNameValues)
	{
		StringBuilder sqlQuery = new StringBuilder(UPDATE_PROPERTY_STRING);

		ArrayList<Object> values = new ArrayList<Object>();
		
		// even positions hold column names, odd positions hold their values
		for (int i = 0; i < aPropertyNameValues.length; i += 2)
		{
			sqlQuery
				.append(", ")
				.append(aPropertyNameValues[i])
				.append(" = ? ");
		}

		for (int i = 1; i < aPropertyNameValues.length; i += 2)
		{
			values.add(aPropertyNameValues[i]);
		}
		
		sqlQuery.append(" where errorq_process_log_id = ? ");
		// logId is added last so that it binds to the trailing where placeholder.
		values.add(logId);
		
		logUpdate(sqlQuery.toString(), values.toArray());
	}

	public void logError(Throwable aThrowable)
	{
		// A throwable whose message is null stores null, while a null throwable stores the fixed
		// text.
		String message = (aThrowable == null ? "no exception given" : aThrowable.getMessage());
	
		
		// Keeps only the first 4000 characters, so a 5000-character message keeps indexes 0 to
		// 3999.
		if (message != null && message.length() > 4000)
			message = message.substring(0, 4000);
		
        GlobalValueObject gvo = ErrorQueueThreadLocal.get();

		logUpdate(LOG_ERROR_STRING, gvo.getNumberOfTimeMessageProcessed(), message, logId);
	}
	
	public void logCdsExceptionDetail(String aMessage)
	{
		// Null becomes fixed text. Any other value is cut to at most 4000 characters, and a
		// shorter string is kept whole.
		aMessage = (aMessage == null ? "no detail given" : aMessage.substring(0, Math.min(aMessage.length(), 4000)));
		logUpdate(LOG_CDS_EXCEPTION_DETAIL_STRING, aMessage, logId);
	}
	
	
	/**
	 * Creates the message row and returns its id. If the sequence query fails, logId keeps its
	 * previous value (0 on the first call, or the last message's id) and that value is returned.
	 * If only the insert fails, the new id is returned with no row behind it.
	 */
	public long logStart(Message aMessage)
	{
		if (logger.isDebugEnabled())
		{
			try
			{
				logger.debug("message dest: " + aMessage.getJMSDestination());
				
				Enumeration<?> names = aMessage.getPropertyNames();
				while (names.hasMoreElements())
				{
					String name = names.nextElement().toString();
					logger.debug("property: " + name + ", value: " + aMessage.getObjectProperty(name));
				}
			}
			catch (JMSException e)
			{
				logger.fatal("LogStart exception: " + e.getMessage());
			}
		}
		
		// Records the concrete class of the JMS message object. logMessageType can append to it
		// later.
		String messageType = aMessage.getClass().getName();
		
		try
		{
			logId = hdrJdbcTemplate.queryForObject(QUERY_PROCESS_LOG_ID_STRING, Long.class);
			
			if (logger.isDebugEnabled())
				logger.debug("logId: " + logId + " trying to log with SQL: " + LOG_START_STRING);
			
			hdrJdbcTemplate.update(LOG_START_STRING, new Object[]{logId, messageType});
			
		}
		catch (Exception e)
		{
			logger.fatal("Could not log to database.", e);
		}
		
		return logId;
	}
	
	public void logMessageType(ca.uhn.hl7v2.model.Message aMessage)
	{
		// Appends " / " and the HL7 model class name to the type stored by logStart.
		String messageType = aMessage == null ? "null message" : aMessage.getClass().getName();
		logUpdate(LOG_MESSAGE_TYPE_STRING, messageType, logId);
	}
	
	public void logStyle(String style)
	{
		// Overwrites message_style, whereas addLogStyle appends to it after " / ".
		logUpdateProperty("message_style", style);
	}
	
	public void addLogStyle(String aStyle)
	{
	    logUpdate(ADD_LOG_STYLE_STRING, aStyle, logId);
	}
	
	public void logDecoded()
	{
		logUpdateProperty("decoded", "T");
	}

	public void logExceptionType(String aValue)
	{
		logUpdateProperty("exception_type", aValue);
	}
	
	public void logDuplicate(boolean isDuplicate)
	{
		logUpdateProperty("duplicate", isDuplicate ? "Y" : "N");
	}
	
	public void logFacility(String aSendingFacilityId, String aSendingFacilityName)
	{
		logUpdateProperty("facility_id", aSendingFacilityId, "facility_name", aSendingFacilityName);
	}

	public void logFacilityId(String aSendingFacilityId)
	{
		logUpdateProperty("facility_id", aSendingFacilityId);
	}
	
	public void logPsimNationalId(String aNid)
	{
		StringBuilder sqlQuery = new StringBuilder();

		sqlQuery.append("update LOGGER.cds_errorq_process_log ");
		// Appends the value to domain_name after the " NID: " label; logPsimLocalId uses " LID: ".
		sqlQuery.append(" set domain_name = domain_name || ' NID: ' || ? ");
		sqlQuery.append(" where errorq_process_log_id = ?");
		
		logUpdate(sqlQuery.toString(), aNid, logId);	
	}
		
	public void logPsimLocalId(String aLid)
	{
		StringBuilder sqlQuery = new StringBuilder();

		sqlQuery.append("update LOGGER.cds_errorq_process_log ");
		sqlQuery.append(" set domain_name = domain_name || ' LID: ' || ? ");
		sqlQuery.append(" where errorq_process_log_id = ?");
		logUpdate(sqlQuery.toString(), aLid, logId);
	}
	
	public void logPsimCorrelation(String aCorrelationStatus)
	{
		// Writes to the same exception_type column as logExceptionType, so whichever call comes
		// later wins.
		logUpdateProperty("exception_type", aCorrelationStatus);	
	}
	
	public void logParseInfo(String aMessageControlId, String aSendingApp, String aMessageDateTime)
	{
		logParseInfo(aMessageControlId, aSendingApp, aMessageDateTime, 1);
	}

	/**
	 * Counts rows that already carry this request id, sending app and date-time. With 0 rows it
	 * stamps the three values on the current row. With 1 row it switches to that row. With more
	 * than 1 it logs an error and still stamps the current row. Any other exception is logged and
	 * dropped.
	 */
	private void logParseInfo(String aMessageControlId, String aSendingApp, String aMessageDateTime, int aTryNum) 
	{
		try
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("trying to log with SQL: " + LOG_PARSE_INFO_STRING);
				logger.debug("trying to log parse info - try: " + aTryNum);
			}
			
			long logCount = hdrJdbcTemplate.queryForObject(LOG_PARSE_INFO_STRING, new Object[]{aMessageControlId, aSendingApp, aMessageDateTime}, Long.class);
			
			if (logCount == 0)
			{
				try
				{
					logUpdateProperty("REQUEST_ID", aMessageControlId, "SENDING_APP", aSendingApp, "MESSAGE_DATE_TIME", aMessageDateTime);
				}
				catch (DataIntegrityViolationException e)
				{
					// Retries while aTryNum is 1, 2 or 3, so there are at most four attempts
					// before the fatal log.
					if (aTryNum <= 3)
					{
						logger.warn("trying again to log parse info - try: " + aTryNum);
						
						logParseInfo(aMessageControlId, aSendingApp, aMessageDateTime, aTryNum + 1);
					}
					else
					{
						logger.fatal("Could not log parse info after " + aTryNum + " tries.");						
					}
					
				}
			}
			else if (logCount == 1)
			{
				if (logger.isDebugEnabled())
					logger.debug("log parse info try " + aTryNum + ": record already exists: (requestId, sendingApp, messageDateTime) " + aMessageControlId + ", " + aSendingApp + ", " + aMessageDateTime);
				
				// reuse the existing record and drop the one created for this run
				long existingLogId = hdrJdbcTemplate.queryForObject(SELECT_PROCESS_LOG_ID_STRING, new Object[]{aMessageControlId, aSendingApp, aMessageDateTime}, Long.class);
				
				// The row created by logStart is deleted along with any values already written to
				// it. logId is switched afterwards, so later updates go to the existing row.
				deleteLog(logId);
				
				logId = existingLogId;
			}
			else if (logCount > 1)
			{
				logger.error("multiple log records already exists: (requestId, sendingApp, messageDateTime) " + InputValidator.validateInput(aMessageControlId) + ", " + InputValidator.validateInput(aSendingApp) + ", " + InputValidator.validateInput(aMessageDateTime));

				logUpdateProperty("REQUEST_ID", aMessageControlId, "SENDING_APP", aSendingApp, "MESSAGE_DATE_TIME", aMessageDateTime);
			}
				
		}
		catch (Exception e)
		{
			logger.fatal("Had some problem.", e);
		}
	}
	
	public void logRemovedFromQueue()
	{
		// "R" marks removal; logRequeued writes "Y" or "N" to the same column.
		logUpdateProperty("queued_for_reprocess", "R");
	}
	
	public void logRequeued(boolean isRequeued)
	{
		logUpdateProperty("queued_for_reprocess", (isRequeued ? "Y" : "N"));
	}
	
	public void logProcessFinish(long aProcessLogId, long aMessagesProcessed)
	{
		// Uses the run id passed in and leaves logId unchanged.
		logUpdate(LOG_PROCESS_FINISH_STRING, aMessagesProcessed, aProcessLogId);
	}
	
	public long logProcessStart(String aConfigFile)
	{
		
		// Stays 0 if the sequence query fails. If only the insert fails, the id is returned with
		// no row behind it.
		long processLogId = 0;
		
		try
		{
			processLogId = hdrJdbcTemplate.queryForObject(QUERY_PROCESS_RUN_LOG_ID_STRING, Long.class);
			
			if (logger.isDebugEnabled())
				logger.debug("process logId: " + processLogId + ", trying to log with SQL: " + LOG_PROCESS_START_STRING);
			
			hdrJdbcTemplate.update(LOG_PROCESS_START_STRING, new Object[]{processLogId, aConfigFile});
			
		}
		catch (Exception e)
		{
			logger.fatal("Could not log to database.", e);
		}
		
		return processLogId;
	}
		
	@Resource
	public void setHdrJdbcTemplate(JdbcTemplate aHdrJdbcTemplate) {
		this.hdrJdbcTemplate = aHdrJdbcTemplate;
	}
	
	public long getLogId() 
	{
		return logId;
	}
	
}
