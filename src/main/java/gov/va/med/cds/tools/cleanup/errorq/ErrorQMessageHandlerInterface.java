/*
 * Declares one callback that takes a message, table name, identifier, datetime and logger, and
 * returns a String.
 */
package gov.va.med.cds.tools.cleanup.errorq;

public interface ErrorQMessageHandlerInterface {
	
	String handleMessage( String hl7Message, String clinicalTableName, EntityIdentifier entityIdentifier, String messageDateTime, ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger);


}
