/*
 * Fallback handler that ignores every argument and returns null, with no duplicate check, command
 * or logging.
 */
package gov.va.med.cds.tools.cleanup.errorq;

public class DefaultMessageHandler implements ErrorQMessageHandlerInterface {

    public DefaultMessageHandler() {}
       
    @Override
    public String handleMessage(String hl7Message, String clinicalTableName, EntityIdentifier entityIdentifier
            , String messageDateTime, ErrorQueueCleanUpLogger errorQueueCleanUpLogger) {
        
        return null;
    }
    
}
