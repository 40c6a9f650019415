package gov.va.med.cds.exception;

/**
 * Thrown when a response carries an error section.
 */
public class ResponseException extends Exception
{
	private static final long serialVersionUID = 3790468113571437810L;

	/**
	 * @param detailMessage the error text found in the response
	 */
	public ResponseException(String detailMessage)
	{
		super(detailMessage);
	}
}
