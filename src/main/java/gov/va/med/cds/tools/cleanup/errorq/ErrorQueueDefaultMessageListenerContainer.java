/*
 * Ignores the configured JMS message selector apart from logging it, and installs one built from
 * two system properties. A cutoff timestamp, given in MESSAGE_FORMAT, limits the selection to
 * messages sent before that instant. A yes/no flag chooses between messages that carry a
 * SendingApp property and messages that lack one.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import gov.va.med.cds.util.DateTimeUtil;

import java.time.ZonedDateTime;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * <p>A listener container that replaces the configured JMS message selector with one built from system properties.</p>
 * 
 */
public class ErrorQueueDefaultMessageListenerContainer extends DefaultMessageListenerContainer {

	
	private static Log logger = LogFactory.getLog(ErrorQueueDefaultMessageListenerContainer.class);
	
	@Override
	public void setMessageSelector(String messageSelector) {
		if (logger.isInfoEnabled()) {
		    logger.info("===============================================================================================================================");	
			logger.info("XML configure Message selector: '" + messageSelector + "'");	
			logger.info("===============================================================================================================================");	
		}	
		
		String strCurrentTime = System.getProperty(ErrorQueueConstant.DEFAULT_JMS_TIMESTAMP_END);
		
		// Parses the cutoff property with MESSAGE_FORMAT and converts it to epoch milliseconds,
		// which is the unit of JMSTimestamp.
		ZonedDateTime zdt = DateTimeUtil.asZonedDateTime(strCurrentTime, ErrorQueueConstant.MESSAGE_FORMAT);
		
		Date utilDate = Date.from( zdt.toInstant() );
		
		long currentTime = utilDate.getTime();
		       		
		String modifiedSelector = null;
		
	    String isTimeToProcessOldMessage = System.getProperty(ErrorQueueConstant.IS_TIME_TO_PROCESS_OLD_MESSAGE);
		
		// For a cutoff of 1000 ms with the flag set to "Y", the selector is "SendingApp is not
		// null and JMSTimestamp < 1000". Any other flag value, including an absent property, gives
		// "is null" instead.
		if (ErrorQueueConstant.YES.equals(isTimeToProcessOldMessage)) {
			modifiedSelector = ErrorQueueConstant.SENDING_APP + " is not null and JMSTimestamp < " + currentTime ;
		} else {
			modifiedSelector = ErrorQueueConstant.SENDING_APP + " is null and JMSTimestamp < " + currentTime ;
		}
		
		if (logger.isInfoEnabled())
			logger.info("Modified message selector: '" + modifiedSelector + "'");	
		super.setMessageSelector(modifiedSelector);
	}
	
}
