package gov.va.med.mediator.client.messagemediator;

import gov.va.med.cds.tools.cleanup.errorq.ErrorQueueThreadLocal;
import gov.va.med.cds.tools.cleanup.errorq.GlobalValueObject;
import gov.va.med.cds.util.DateTimeUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * JmsMessageMediatorDelegate implements the JMS version of the MessageMediatorInterface, sending requests
 * to a distinct JMS Queue, depending on which application has been configured, based on the incoming request.
 *
 */
public class JmsMessageMediatorDelegate
implements MessageMediatorInterface
{
	private static Log logger = LogFactory.getLog(JmsMessageMediatorDelegate.class);
	public static final String SUCCESS = "SUCCESS";
	public static final String ERROR_SECTION = "errorSection";
	private Map<String, JmsTemplate> sendingApplicationToJmsTemplateMap;
	private SendingOrganization sendingOrganization;
	private String sendingApplication;
	private JmsTemplate runtimeJmsTemplate;
	/**
	 * TIUHL7 messages are routed by MSH-5 rather than MSH-3, and they carry the MSA control id as
	 * the JMS correlation id.
	 */
	private static final String TIUHL7 = "TIUHL7";
	
	public void setRuntimeJmsTemplate(JmsTemplate runtimeJmsTemplate) {
		this.runtimeJmsTemplate = runtimeJmsTemplate;
	}

	@Override
	public boolean isAlive() {
		// Always reports alive; no queue or template is checked.
		return true;
	}

	/* (non-Javadoc)
	 * @see gov.va.med.mediator.client.messagemediator.MessageMediatorInterface#processMessage(java.lang.String)
	 */
	@Override
	public String processMessage(String hl7MessageRequest)
	{
		// Defaults persistOriginalMessage to false.
		return processMessage(hl7MessageRequest, Boolean.valueOf(false));
	}

	@Override
	public String processMessage(String hl7MessageRequest, Boolean persistOriginalMessage)
	{
		JmsTemplate jmsTemplate = null;
		try
		{
			if (logger.isDebugEnabled())
				logger.debug("JmsMessageMediator.Delegate.processMessage() ->sendingOrganization: '" + this.sendingOrganization + "'");

			String sendingApplication;
			String receivingAppKey = null;
			// A null sendingOrganization throws NullPointerException here, which the outer catch
			// turns into error text.
			switch (this.sendingOrganization) {
			// the sending application contained in the MSH determines which queue send to for VHA related messages
			case VHA:
				sendingApplication = getMessageSendingApplication(hl7MessageRequest);
				if (logger.isDebugEnabled())
					logger.debug("JmsMessageMediator.Delegate.processMessage() ->sendingApplication: '" + sendingApplication + "'");

				if (sendingApplication.equals(TIUHL7)) {
					try
					{
						// Any failure here, such as a header too short for index 4, is swallowed,
						// and the lookup falls back to the sending application.
						receivingAppKey = this.getReceivingApplication(hl7MessageRequest);
						jmsTemplate = receivingAppKey != null ? this.sendingApplicationToJmsTemplateMap.get(receivingAppKey) : null;
					} catch (Exception e) {}
					finally
					{
						// if queue info not contained in the MSH, find it in the sending application section of the pipes-n-hats
						if (null == jmsTemplate)
							jmsTemplate = this.sendingApplicationToJmsTemplateMap.get(sendingApplication); // will be null if not configured
					}
				} else {
					jmsTemplate = this.sendingApplicationToJmsTemplateMap.get(sendingApplication); // will be null if not configured
				}
				if (jmsTemplate == null)
					throw new IllegalArgumentException(String.format("No JMS Template defined for '%s'.", sendingApplication));
				break;
			// the queue to send to for DOD related messages is a global configuration item
			case DOD:
				// DOD traffic ignores the header; a missing "CHDR_QUEUE" entry only fails once
				// sending is attempted.
				jmsTemplate = this.sendingApplicationToJmsTemplateMap.get("CHDR_QUEUE");
				break;
			default:
				// IHS is a declared constant but is rejected here.
				throw new IllegalArgumentException("Invalid sending orgainzation.");
			}

			sendFromJMSTemplate(jmsTemplate, hl7MessageRequest, persistOriginalMessage);

		} catch (Exception e) {
			// Every failure is returned as error text instead of being thrown, so callers must
			// compare the result with SUCCESS.
			logger.error("Error processing message.",e);
			return createErrorMessage( e.getMessage() );
		}
		if (logger.isDebugEnabled())
			logger.debug("JmsMessageMediator.Delegate.processMessage() return: 'SUCCESS'");
		return SUCCESS;
	} // end method

	/**
	 * Convenience method to return the Receiving Application String in MSH.5
	 * @param hl7MessageRequest
	 * @return receivingApplication
	 */
	private String getReceivingApplication(String hl7MessageRequest)
	{
		String receivingApplication = "";
		String [] parsedMSH = null;

		// check first to make sure the message request is an HL7 message
		if (hl7MessageRequest != null && hl7MessageRequest.startsWith("MSH"))
		{
			char fieldSeparator = hl7MessageRequest.charAt(3);
			// parse out the message header
			parsedMSH = hl7MessageRequest.split("\\" + fieldSeparator);

			// In "MSH|^~\&|TIUHL7|500|RECV", index 4 is MSH-5, "RECV".
			receivingApplication = parsedMSH[4];
		}

		return receivingApplication;
	}

	/**
	 * Convenience method that determines the original message control id
	 * from the MSA segment
	 * @param hl7MessageRequest
	 * @return messageControlId
	 */
	private String getOriginalMessageControlId(String hl7MessageRequest)
	{
		// A null request makes this constructor throw before the null check below.
		Scanner scanner = new Scanner(hl7MessageRequest);
		String messageControlId = "";
		String nextLine;
		String parsedMSA = null;

		if (hl7MessageRequest != null && hl7MessageRequest.startsWith("MSH")) {

			String [] parsedHl7Message = null;
			char fieldSeparator = hl7MessageRequest.charAt(3);

			while (scanner.hasNextLine()) {
				nextLine = scanner.nextLine();

				// Only the first MSA segment is used.
				if (nextLine.startsWith("MSA")) {
					parsedMSA = nextLine;
					break;
				}
			}
			scanner.close();

			if (parsedMSA != null) {
				parsedHl7Message = parsedMSA.split("\\" + fieldSeparator);
			}


			if (parsedHl7Message != null)
				messageControlId = parsedHl7Message[2];

			return messageControlId;
		}
		return messageControlId;
	}


	/**
	 * Creates the error message to be returned to the client from the MessageMediatorInterface
	 * if an exception has been thrown within this Delegate while processing the request
	 * @param message  exception message
	 * @return String text to be returned to the client
	 */
	protected String createErrorMessage(String message)
	{
		// Yields "<errorSection>CDS-Socket-Facade: Error sending message to queue. <date>
		// <vdef></errorSection>"; vdef may be empty.
		String vdef       = getVDEFString(message);
		String date       = createMessageDateTime();
		String errorMessage  = "<" + ERROR_SECTION + ">" +
							   "CDS-Socket-Facade: Error sending message to queue. " +
							   date + " " + vdef +
							   "</" + ERROR_SECTION + ">";
		return errorMessage;
	}


	/**
	 * Returns the VDEF VUID found in the message, from "VDEF" up to the next space.
	 * @param message the message to search
	 * @return the VDEF string, or an empty string if none is found
	 */
	protected String getVDEFString(String message)
	{
		String returnVDEFString = "";
		if (message != null) {

			int beginIndex = message.indexOf("VDEF");

			if (beginIndex >= 0){
				String vdefString = message.substring(beginIndex);
				// With "bad VDEF123 code" the result is "VDEF123"; when no space follows, the rest
				// of the message is returned.
				returnVDEFString = ((vdefString.indexOf(" ") < 0 ) ?
						vdefString :
						vdefString.substring(0, vdefString.indexOf(" ")));
			}
		}
		return returnVDEFString;
	}



	/**
	 * Convenience method to return the Sending Application String in MSH.3
	 * @param hl7MessageRequest
	 * @return messageSendingApplication
	 * @throws Exception
	 */
	public String getMessageSendingApplication(String hl7MessageRequest)
	throws Exception
	{
		String messageSendingApplication = "";
		String [] parsedMSH = null;

		// check first to make sure the message request is an HL7 message
		if (hl7MessageRequest != null && hl7MessageRequest.startsWith("MSH"))
		{
			char fieldSeparator = hl7MessageRequest.charAt(3);
			// parse out the message header
			parsedMSH = hl7MessageRequest.split("\\" + fieldSeparator);
			// Index 2 is MSH-3: "MSH|^~\&|HDRVTLS|..." gives "HDRVTLS".
			messageSendingApplication = parsedMSH[2];
		}
		// this is the HDR FOIA or Feeder app identified in header segment.
		// If it is an HTH HDR then qualify the sending application with a -HTH
		// after it so that we can tell if from the Feeder
		if ("HDRVTLS".equals(messageSendingApplication) &&
			parsedMSH != null &&
			parsedMSH.length > 4 &&
			"HTH HDR".equals(parsedMSH[4]))
			messageSendingApplication = messageSendingApplication + "-HTH";

		return messageSendingApplication;
	}

	/**
	 * Dependency injection setter method for contained Enum
	 * @param sendingOrganization
	 * @see sendingOrganization
	 */
	public void setSendingOrganization(String sendingOrganization) {
		// Names are case-sensitive; an unknown name throws IllegalArgumentException and null
		// throws NullPointerException.
		this.sendingOrganization = SendingOrganization.valueOf(sendingOrganization);
	}

	/**
	 * Dependency Injection setter method
	 * @param sendingApplicationToJmsTemplateMap
	 */
	public void setSendingApplicationToJmsTemplateMap(Map<String, JmsTemplate> sendingApplicationToJmsTemplateMap)
	{
		this.sendingApplicationToJmsTemplateMap = sendingApplicationToJmsTemplateMap;
	}

	/**
	 * Method used to send the HL7 request using the passed in jmsTemplate.  The jmsTemplate holds
	 * the configuration for a particular application.
	 * @param jmsTemplate
	 * @param hl7MessageRequest
	 * @param persistOriginalMessage
	 */
	public void sendFromJMSTemplate(JmsTemplate jmsTemplate, final String hl7MessageRequest, final Boolean persistOriginalMessage) {
		// JmsTemplate runs this creator on the calling thread, so the thread-local read below
		// belongs to the caller.
		jmsTemplate.send(new MessageCreator()
		{
			public Message createMessage(Session session) throws JMSException
			{
				BytesMessage message = session.createBytesMessage();
				message.setBooleanProperty("persistOriginalMessage", persistOriginalMessage);
				// ISO-8859-1 is one byte per character; characters outside it are encoded as the
				// replacement byte.
				Charset charset = Charset.forName("ISO-8859-1");
				ByteBuffer buffer = charset.encode(hl7MessageRequest);
				try {
					// to determine the message original control Id that needs to be used by TIUHL7
					if (getMessageSendingApplication(hl7MessageRequest).equals(TIUHL7))
						message.setJMSCorrelationID(getOriginalMessageControlId(hl7MessageRequest));
				} catch (Exception e) {
					// the correlation id is left unset when the header cannot be parsed
				}
				message.writeBytes(buffer.array());

				// The thread-local must be populated on this thread before sending, since every
				// tracking property below reads from it.
				GlobalValueObject gvo = ErrorQueueThreadLocal.get();
				if (logger.isDebugEnabled()) {
					logger.debug("==============================================================================");
					logger.debug("JmsMessageMediatorDelegate.sendFromJMSTemplate() - " + gvo.toString());
					logger.debug("==============================================================================");
				}
				// Set tracking properties, so that we may know in the
				// queue what we placed there.
				message.setStringProperty("SendingApp", getSendingApplication() );
				message.setStringProperty("MessageControlId", gvo.getMessageControlId());
				message.setStringProperty("SendingApp", gvo.getSendingApp());
				message.setStringProperty("SendingFacility", gvo.getSendingFacility());
				message.setStringProperty("MessageDateTime", gvo.getMessageDateTime());
				// Carries the processing count so the error queue can see how often the message
				// was retried.
				message.setIntProperty("CDSNumTimesProcessed", gvo.getNumberOfTimeMessageProcessed());

				return message;
			}
		});
	}

	protected String createMessageDateTime()
	{
		return DateTimeUtil.getDateTimeDotSeparated(new Date().getTime(), null);
	}


	/**
	 * @return the sendingApplication
	 */
	public String getSendingApplication() {
		return sendingApplication;
	}

	/**
	 * The injected name must match one of these constants exactly.
	 */
	private enum SendingOrganization {
		VHA, DOD, IHS
	}
}
