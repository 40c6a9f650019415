package gov.va.med.mediator.client.messagemediator;

/**
 * Throwable when a MediatorException occurs in a methods called on the MessageMediator via the Client
 */
public class MediatorClientException extends RuntimeException
{
	private static final long serialVersionUID = -6545842032926815029L;

	/**
	 * Keeps both the message and the cause, which may be null.
	 */
	public MediatorClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
