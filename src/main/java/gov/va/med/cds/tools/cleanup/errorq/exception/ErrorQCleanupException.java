package gov.va.med.cds.tools.cleanup.errorq.exception;

/**
 * Unchecked exception used by the error queue cleanup.
 *
 */
public class ErrorQCleanupException
extends RuntimeException
{
	private static final long serialVersionUID = -5245555022031244444L;

/**
	 * Creates a new ErrorQCleanupException as a wrapper for the given cause.
	 *
	 * @param cause a Throwable that contains information about the
	 * cause of the exception.
	 */
	public ErrorQCleanupException(Throwable cause) {
		// The detail message defaults to the cause's toString(), or null when the cause is null.
		super(cause);
	}

	/**
	 * Creates a new ErrorQCleanupException with the given detailMessage.
	 *
	 * @param detailMessage the detail message of the exception.
	 */
	public ErrorQCleanupException(String detailMessage) {
		// The cause is set to null explicitly, so a later initCause() call throws
		// IllegalStateException.
		super(detailMessage,null);
	}


	/**
	 * Creates a new ErrorQCleanupException with the given cause and detail
	 * message.
	 *
	 * @param cause a Throwable that contains information
	 * about the cause of the exception.
	 *
	 * @param detailMessage the detail message of the exception
	 */
	public ErrorQCleanupException(Throwable cause, String detailMessage) {
		super(detailMessage,cause);
	}
}
