package gov.va.med.cds.tools.cleanup.errorq;

/** Configuration for ErrorQ message handler.
 */
public class ErrorQHandlerInformation
{
	/**
	 * Plain holder with no validation. Every field stays null until its setter is called, so
	 * readers must allow for unset values.
	 */
	private String hl7RecordIdSegment;
	private String hdrTableName;
	/**
	 * The handler to use with this configuration. Nothing here checks that one was set.
	 */
	private ErrorQMessageHandlerInterface messageHandler;

	/**
	 * @return the hl7RecordIdSegment
	 */
	public String getHl7RecordIdSegment()
	{
		return hl7RecordIdSegment;
	}

	/**
	 * @param hl7RecordIdSegment the hl7RecordIdSegment to set
	 */
	public void setHl7RecordIdSegment(String hl7RecordIdSegment)
	{
		this.hl7RecordIdSegment = hl7RecordIdSegment;
	}
	
	/**
	 * @return the hdrTableName
	 */
	public String getHdrTableName()
	{
		return hdrTableName;
	}

	/**
	 * @param hdrTableName the hdrTableName to set
	 */
	public void setHdrTableName(String hdrTableName)
	{
		this.hdrTableName = hdrTableName;
	}

	/**
	 * @return the messageHandler
	 */
	public ErrorQMessageHandlerInterface getMessageHandler()
	{
		return messageHandler;
	}

	/**
	 * @param messageHandler the messageHandler to set
	 */
	public void setMessageHandler(ErrorQMessageHandlerInterface messageHandler)
	{
		this.messageHandler = messageHandler;
	}

}
