package gov.va.med.cds.tools.cleanup.errorq;

import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.MessageCreator;

/**
 * The error queue's message listener. A message that failed is put back on the error queue as a
 * text message marked processed with error.
 */
public class ErrorQListener extends AbstractErrorQListener {

    private static Log logger = LogFactory.getLog(ErrorQListener.class);

    /**
     * String property holding the text of the error the message was processed with.
     */
    public static final String PROCESSED_WITH_ERROR = "CDSProcessedWithError";

    @Override
    void sendWithConversionToPreventReprocessing(
            final Message msg, final String strMsg, ErrorQueueCleanUpLogger errorQueueCleanUpLogger) {
        final GlobalValueObject gvo = ErrorQueueThreadLocal.get();
        if (logger.isDebugEnabled()) {
            logger.debug("ErrorQListener.sendWithConversionToPreventReprocessing - " + gvo.toString() + ", error: " + strMsg);
        }

        jmsTemplate.send( new MessageCreator() {
            public Message createMessage(final Session session) throws JMSException {
                final Message message = session.createTextMessage(getText(msg));
                setTrackingProperties(message, gvo);
                message.setStringProperty(PROCESSED_WITH_ERROR, strMsg);

                return message;
            }
        });
        errorQueueCleanUpLogger.logExceptionType(strMsg);
        errorQueueCleanUpLogger.logRequeued(false);
    }

    /**
     * The original text: a bytes message is read again from its start, as ISO-8859-1.
     */
    private static String getText(Message msg) throws JMSException {
        String text = null;
        if (msg instanceof TextMessage) {
            text = ((TextMessage) msg).getText();
        } else if (msg instanceof BytesMessage) {
            final BytesMessage bytesMsg = (BytesMessage) msg;
            bytesMsg.reset();
            final byte[] messageBytes = new byte[(int) bytesMsg.getBodyLength()];
            bytesMsg.readBytes(messageBytes);
            text = new String(messageBytes, StandardCharsets.ISO_8859_1);
        }
        return text;
    }

}
