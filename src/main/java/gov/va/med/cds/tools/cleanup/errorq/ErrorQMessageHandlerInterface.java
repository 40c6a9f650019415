package gov.va.med.cds.tools.cleanup.errorq;

public interface ErrorQMessageHandlerInterface {
	
	/**
	 * The entity identifier and the clean-up logger are supplied on every call.
	 */
	String handleMessage( String aMessageType, String aMessageText, EntityIdentifier entityIdentifier, String aErrorQueueEntryId, ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger);


}
