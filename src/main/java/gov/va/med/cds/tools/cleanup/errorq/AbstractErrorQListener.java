/*
 * Receives error-queue JMS messages, extracts their bytes, MLLP-decodes them and hands non-graph
 * messages to an ErrorQMessageParser, logging each stage through a per-message
 * ErrorQueueCleanUpLogger. A failure decides what happens to the message. An
 * ErrorQCleanupException is classified by its text and cause against injected token lists and
 * maps, and the message is then dropped, resent as processed-with-error through the subclass's
 * sendWithConversionToPreventReprocessing, or requeued as text. Any other failure is requeued. A
 * GlobalValueObject stored in ErrorQueueThreadLocal carries the processing count and tracking
 * fields from onMessage to the requeue step, so it has to be set before anything is sent.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.parser.EncodingNotSupportedException;

import gov.va.med.cds.exception.ResponseException;
import gov.va.med.cds.tools.cleanup.errorq.exception.ErrorQCleanupException;
import gov.va.med.cds.util.MllpUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.dao.DataAccessException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * Subclasses supply only the processed-with-error send; everything else is shared. The
 * collaborators set through the setters are used without null checks, so they must be injected
 * before the first message arrives.
 */
public abstract class AbstractErrorQListener  implements MessageListener, BeanFactoryAware {

	private static Log logger = LogFactory.getLog(AbstractErrorQListener.class);

    private ErrorQMessageParser messageParser;
    protected JmsTemplate jmsTemplate;
    /**
     * Looked up in two ways: by an exception's whole message text, and by fixed keys such as
     * "HL7Exception" or "SchemaValidationException"; a missing key yields a null text.
     */
    private Map<String, String> exceptionsMap;
    /**
     * Maps a substring of the exception message to the text sent when the message is marked
     * processed with error; the first key matched in the map's iteration order wins.
     */
    private Map<String, String> reprocessRejectionMap;
    /**
     * Substrings of the exception message that send the message back for another pass.
     */
    private List<String> reprocessList;
    /**
     * Substrings that end handling with only a log entry; nothing is sent, so the message is not
     * put back on any queue.
     */
    private List<String> removeFromQueueList;
    private BeanFactory beanFactory;
    private AtomicCounter messageCounter;

    protected static final String REQUEST_ID = "REQUEST_ID";
    protected static final String NO_TEMPLATE_ID_PROVIDED = "NO_TEMPLATE_ID";
	protected static final String NO_REQUEST_ID_PROVIDED = "NO_REQUEST_ID";
    protected String requestId = null;
	protected int jmsMessagePriority = -1;

    @Override
    public void onMessage(Message aMessage) {


        // Incremented before any processing, so messages that later fail are counted too.
        messageCounter.incrementCount();
        // Starts as an empty array so the catch blocks can still build a string when reading the
        // body fails; such a message is handled with an empty body.
        byte[] messageBytes = new byte[0];
        String decodedMessage = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Begin.");
        }

        // Fetched from the bean factory on every message rather than injected once, so each call
        // gets whatever instance the bean's scope provides.
        ErrorQueueCleanUpLogger errorQueueCleanUpLogger =
            (ErrorQueueCleanUpLogger)beanFactory.getBean("errorQueueCleanUpLogger");
        errorQueueCleanUpLogger.logStart(aMessage);

        GlobalValueObject gvo = new GlobalValueObject();

        // Example: a first-time message has no readable CDSNumTimesProcessed, counts as 0 and is
        // stored as 1; one that arrives with 2 is stored as 3. The cap at Integer.MAX_VALUE keeps
        // the increment from wrapping to a negative number.
        int count = this.getMessageNumberOfTimesProcessed(aMessage);
        if (count < Integer.MAX_VALUE) {
            count++;
        }
        gvo.setNumberOfTimeMessageProcessed(count);

        // Set before the try so that sendLowPriorityMessageForReprocessing, which reads the value
        // object back from the thread local, finds it even when reading the body fails.
        ErrorQueueThreadLocal.set(gvo);

        try {
            //Retrieve byte[] from message.        
            if (aMessage instanceof BytesMessage) {
                final BytesMessage bytesMsg = (BytesMessage)aMessage;
                // The long body length is narrowed to int to size the array.
                final int msgLength = (int) bytesMsg.getBodyLength();
                messageBytes = new byte[msgLength];
                bytesMsg.readBytes(messageBytes);
            } else if (aMessage instanceof TextMessage) {
                TextMessage textMsg = (TextMessage) aMessage;
                // Text bodies become UTF-8 bytes so both message types go through the same
                // decoding path.
                messageBytes = textMsg.getText().getBytes(StandardCharsets.UTF_8);
            } else {
                logger.fatal(" Message is not of type BytesMessage or TextMessage");
                // Caught by the first handler below and classified like any other cleanup failure.
                throw new ErrorQCleanupException("Unknown message type");
            }

            decodedMessage = decodeMessage(messageBytes);
            errorQueueCleanUpLogger.logDecoded();

            // Messages containing "<graph>" are only logged as discarded: they are not parsed or
            // requeued, and they are still logged as complete.
            if (decodedMessage.contains("<graph>")) {
                errorQueueCleanUpLogger.logStyle("graph");
                errorQueueCleanUpLogger.logCdsExceptionDetail("Discarding MPI correlation message");
            } else {
                errorQueueCleanUpLogger.logStyle("regular");
                messageParser.parseMessage(decodedMessage, errorQueueCleanUpLogger);
            }
            errorQueueCleanUpLogger.logComplete();

        } catch (final ErrorQCleanupException ecue) {
            logger.error("ErrorQCleanupException occurred for the message ", ecue);
            errorQueueCleanUpLogger.logError(ecue);
            processApplicationException(aMessage, new String(messageBytes,
                    StandardCharsets.UTF_8), ecue , errorQueueCleanUpLogger);

        } catch (final RuntimeException rte) {
            logger.error("RuntimeException occurred for the message ", rte);
            errorQueueCleanUpLogger.logError(rte);
            sendLowPriorityMessageForReprocessing(new String(messageBytes,
                    StandardCharsets.UTF_8) , errorQueueCleanUpLogger);

        } catch (final Exception exception) {
            logger.error("Exception occurred for the message ", exception);
            errorQueueCleanUpLogger.logError(exception);
            sendLowPriorityMessageForReprocessing(new String(messageBytes,
                    StandardCharsets.UTF_8), errorQueueCleanUpLogger);

        } catch (final Error e) {
            logger.error("Error occurred for the message ", e);
            errorQueueCleanUpLogger.logError(e);
            sendLowPriorityMessageForReprocessing(new String(messageBytes,
                    StandardCharsets.UTF_8), errorQueueCleanUpLogger);
            throw e;
        } catch (final Throwable t) {
            logger.error("Throwable occurred for the message ", t);
            errorQueueCleanUpLogger.logError(t);
            sendLowPriorityMessageForReprocessing(new String(messageBytes,
                    StandardCharsets.UTF_8), errorQueueCleanUpLogger);
            throw new Error(t);
        }
        logger.debug(" End.");
    }

    /**
     * Decides a failed message's fate from the exception. When the cause is a ResponseException,
     * the message text is matched in stages and the first stage that matches stops the rest;
     * otherwise the exact text or the cause type picks a text from exceptionsMap. Every path
     * except removal and the reprocess list ends in sendWithConversionToPreventReprocessing.
     */
    private void processApplicationException(
            Message message, String msg, RuntimeException rte
            , ErrorQueueCleanUpLogger errorQueueCleanUpLogger) {
       String exceptionMsg = null;
       String runtimeExceptionMessage = rte.getMessage();
       boolean messageProcessed = false;  // Short-circuit flag for following if-block.

       if (rte.getCause() instanceof ResponseException) {
           if (logger.isDebugEnabled()) {
               logger.debug("processApplicationException - ResponseException.");
           }

           // Checked in order: remove from queue, mark as processed with error, requeue for reprocessing,
           // otherwise mark as processed with a message chosen from the exception text.
           for (final String token: removeFromQueueList) {
               // Matching is a plain substring test, and the first token found stops the loop.
               if (runtimeExceptionMessage.contains(token)) {
                   if (logger.isDebugEnabled()) {
                       logger.debug("Removing message from queue due to: " + token);
                   }
                   // Removal only logs; nothing is sent.
                   errorQueueCleanUpLogger.logRemovedFromQueue();
                   messageProcessed = true;
                   break;
               }
           }

           if (!messageProcessed) {
               for (final String token: reprocessRejectionMap.keySet()) {
                   if (runtimeExceptionMessage.contains(token)) {
                       sendWithConversionToPreventReprocessing(message
                               , reprocessRejectionMap.get(token), errorQueueCleanUpLogger);
                       if (logger.isDebugEnabled()) {
                           logger.debug("Replaced message on queue as processed with error due to: " + token);
                       }
                       messageProcessed = true;
                       break;
                   }
               }
           }

           if (!messageProcessed) {
               for (final String token: reprocessList) {
                   if (runtimeExceptionMessage.contains(token)) {
                       // Requeues the text copy of the body rather than the original Message,
                       // tagged from the thread's value object.
                       sendLowPriorityMessageForReprocessing(msg, errorQueueCleanUpLogger);
                       if (logger.isDebugEnabled()) {
                           logger.debug("Replaced message on queue for reprocessing due to: " + token);
                       }
                       messageProcessed = true;
                       break;
                   }
               }
           }

           if (!messageProcessed) {
               // Reached only when no configured token matched; each condition picks a key in
               // exceptionsMap, and the first one that holds wins.
               if (runtimeExceptionMessage.contains("HL7_SUPPORT_HAPI_ENCODE_EXCEPTION")
               || runtimeExceptionMessage.contains("ca.uhn.hl7v2.HL7Exception: Can't encode group")
               || runtimeExceptionMessage.contains("gov.va.med.cds.hapi.HL7SupportException")) {
                   exceptionMsg = exceptionsMap.get("HL7_SUPPORT_HAPI_ENCODE_EXCEPTION");
               } else if (runtimeExceptionMessage.contains("gov.va.med.cds.xml.schema.SchemaValidationException")
                       || runtimeExceptionMessage.contains("SCHEMA_VALIDATION_FAILED")) {
                   exceptionMsg = exceptionsMap.get("SchemaValidationException");
               } else if (runtimeExceptionMessage.contains("HDRII_OPERATION_FAILED")) {
                   exceptionMsg = exceptionsMap.get("HDRII_OPERATION_FAILED");
               } else if (runtimeExceptionMessage.contains("Unable to process message")
                       && runtimeExceptionMessage.contains("ErrorCode")
                       && runtimeExceptionMessage.contains("DisplayMessage")) {
                   // Keeps the text from "ErrorCode" up to, but not including, "DisplayMessage".
                   // Example: "Unable to process message ErrorCode=E1 DisplayMessage=Bad" yields
                   // "ErrorCode=E1 ".
                   exceptionMsg = runtimeExceptionMessage.substring(runtimeExceptionMessage.indexOf("ErrorCode")
                           , runtimeExceptionMessage.indexOf("DisplayMessage"));
               } else {
                   exceptionMsg = "Failure to process the message in CDS or message mediator."
                           + " Look for the cause in cds application log table";
               }

               sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger);
           }

       } else {
           // An exact match on the whole message text takes precedence over the cause-type checks;
           // an empty or missing entry falls through to them.
           exceptionMsg = exceptionsMap.get(runtimeExceptionMessage);
           if (exceptionMsg != null && !exceptionMsg.equals("")) {
               sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger);
           } else if (rte.getCause() instanceof EncodingNotSupportedException) {
               exceptionMsg = exceptionsMap.get("EncodingNotSupportedException");
               sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger);
           } else if (rte.getCause() instanceof HL7Exception) {
               exceptionMsg = exceptionsMap.get("HL7Exception");
               sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger);
           } else if (rte.getCause() instanceof DataAccessException) {
               exceptionMsg = exceptionsMap.get("DataAccessException");
               sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger);
           } else {
               // Only this fallback puts the raw exception message into the text sent.
               exceptionMsg = "Failure to process the message in ErrorQ cleanup process: " + runtimeExceptionMessage;
               sendWithConversionToPreventReprocessing(message, exceptionMsg, errorQueueCleanUpLogger);
           }

       }
    }

    /**
     * Runs the bytes through MllpUtil.decode with the ISO-8859-1 and UTF-8 charsets; when decode
     * returns null, the raw bytes are read as UTF-8 instead, so the result is never null.
     */
    private String decodeMessage(byte[] messageBytes) {
        if (logger.isDebugEnabled()) {
            logger.debug(" Begin.");
        }
        ByteBuffer messageBuffer = ByteBuffer.wrap(messageBytes);
        messageBuffer =
            MllpUtil.decode(new ByteBuffer[] { messageBuffer }, true,
            Charset.forName("ISO-8859-1"), Charset.forName("UTF-8"));


        String decodedMessage;
        if (messageBuffer != null) {
            decodedMessage = new String(messageBuffer.array(), Charset.forName("UTF-8"));
        } else {
            decodedMessage = new String(messageBytes, Charset.forName("UTF-8"));
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" End.");
        }
        return decodedMessage;
    }

    /**
     * Implemented by subclasses to resend the message marked processed with error, using strMsg as
     * the error text; strMsg can be null when exceptionsMap has no entry for the chosen key.
     */
    abstract void sendWithConversionToPreventReprocessing(
        final Message msg, String strMsg, ErrorQueueCleanUpLogger errorQueueCleanUpLogger);

    /**
     * Sends a new text message through jmsTemplate's send; nothing here sets a destination or
     * priority, so both come from the template's configuration and provider defaults.
     */
    private void sendLowPriorityMessageForReprocessing(
            String strMessage, ErrorQueueCleanUpLogger errorQueueCleanUpLogger) {
        final String text = strMessage;
        // Reads the value object stored by onMessage; its tracking fields carry whatever they hold
        // at send time.
        GlobalValueObject gvo = ErrorQueueThreadLocal.get();
        if (logger.isDebugEnabled()) {
            logger.debug("AbstractErrorQListener.sendLowPriorityMessageForReprocessing - " + gvo.toString());
        }

        jmsTemplate.send( new MessageCreator() {
            public Message createMessage(final Session session) throws JMSException {
                final Message message = session.createTextMessage(text);

                // Set the Message Control ID
                message.clearProperties();
                // CDSNumTimesProcessed carries the count already incremented in onMessage, so the
                // next pass continues from it.
                setTrackingProperties(message, gvo);

                return message;
            }
        });
           errorQueueCleanUpLogger.logRequeued(true);
    }

    /**
     * Copies four tracking strings and the processing count onto a JMS message; because it is
     * static and protected, subclasses can tag their outgoing messages the same way.
     */
    protected static void setTrackingProperties(Message message, GlobalValueObject gvo) throws JMSException {
        message.setStringProperty("MessageControlId", gvo.getMessageControlId());
        message.setStringProperty("SendingApp", gvo.getSendingApp());
        message.setStringProperty("SendingFacility", gvo.getSendingFacility());
        message.setStringProperty("MessageDateTime", gvo.getMessageDateTime());
        message.setIntProperty("CDSNumTimesProcessed", gvo.getNumberOfTimeMessageProcessed());
    }

    @Resource
    public void setReprocessRejectionMap(Map<String, String> reprocessRejectionMap) {
        this.reprocessRejectionMap = reprocessRejectionMap;
    }

    public void setReprocessList(List<String> reprocessList) {
        this.reprocessList = reprocessList;
    }

    public void setRemoveFromQueueList(List<String> removeFromQueueList) {
        this.removeFromQueueList = removeFromQueueList;
    }

    public void setMessageParser(ErrorQMessageParser messageParser) {
        this.messageParser = messageParser;
    }

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    public void setExceptionsMap(Map<String, String> exceptionsMap) {
        this.exceptionsMap = exceptionsMap;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    public void setMessageCounter(AtomicCounter messageCounter) {
        this.messageCounter = messageCounter;
    }

    /**
     * Any exception while reading the property, such as JMS raises for an absent or non-integer
     * value, counts as zero previous passes.
     */
    protected int getMessageNumberOfTimesProcessed(Message msg){
        int value;
        try {
            value = msg.getIntProperty("CDSNumTimesProcessed");
        }catch(Exception e){
            value = 0;
        }
        return value;
    }

}
