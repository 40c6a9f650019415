/*
 * Holds the shared names and values for the error-queue cleanup: JMS message property names,
 * system property keys, flag values, date patterns and numeric indexes. The listener container
 * reads DEFAULT_JMS_TIMESTAMP_END, IS_TIME_TO_PROCESS_OLD_MESSAGE and MESSAGE_FORMAT to build its
 * selector, and uses SENDING_APP as the property the selector tests.
 */
package gov.va.med.cds.tools.cleanup.errorq;

public interface ErrorQueueConstant 
{
	public static final String SENDING_APP = "SendingApp";
	public static final String SENDING_FACILITY = "SendingFacility";
	public static final String MESSAGE_CONTROL_ID = "MessageControlId";
	public static final String MESSAGE_DATETIME = "MessageDateTime";
	public static final String MESSAGE_PRIORITY = "jms.message.priority";
	public static final String DEFAULT_MESSAGE_SENDING_APP = "UNKNOWN";
	/**
	 * 4 is the default priority defined by JMS.
	 */
	public static final int JMS_MESSAGE_DEFAULT_PRIORITY = 4;
	public static final String JMS_MESSAGE_THRESHOLD = "jms.message.priority.threshold";
	public static final String MESSAGE_PROCESSED_COUNT = "CDSNumTimesProcessed";
	public static final String MESSAGE_BACKUP = "BK";
	public static final String DEFAULT_JMS_TIMESTAMP_END = "default.jms.timestamp.end";
	public static final String JMS_MESSAGE_TIMESTAMP_BEGIN = "jms.message.timestamp.begin";
	public static final String JMS_MESSAGE_TIMESTAMP_END = "jms.message.timestamp.end";
	public static final String JMS_MESSAGE_TIMESTAMP_TOKEN = "jmsTimestampToken";
	public static final String JMS_MESSAGE_SENDING_APP = "jms.message.sendingapp";
	/**
	 * The length of "SendingApp", which is 10.
	 */
	public static final int SENDING_APP_LENGTH = SENDING_APP.length();
	public static final String JMS_OLD_MESSAGE_PROCESS_FREQUENCY = "jms.old.message.process.frequency";
	public static final String JMS_OLD_MESSAGE_LAST_PROCESS_TIME = "jms.old.message.last.process.time";
	public static final String IS_TIME_TO_PROCESS_OLD_MESSAGE = "is.time.to.process.old.message";
	/**
	 * Compared with equals, so only the exact upper-case "Y" counts as yes.
	 */
	public static final String YES = "Y";
	/**
	 * Pattern with a four-digit year down to seconds, followed by a numeric zone offset.
	 */
	public static final String  MESSAGE_FORMAT = "yyyyMMddHHmmssZ";
	public static final String  DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final int MESSAGE_SENDING_APPLICATION_INDEX = 3;
	public static final int MESSAGE_DATETIME_INDEX = 7;
	public static final int MESSAGE_CONTROL_ID_INDEX = 10;
	public static final int MESSAGE_PROCESSING_ID_INDEX = 11;
	public static final int MESSAGE_VERSION_ID_INDEX = 12;
	
}
