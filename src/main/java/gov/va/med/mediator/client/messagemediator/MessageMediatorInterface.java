package gov.va.med.mediator.client.messagemediator;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Hands an HL7 message on to the message mediator; the result is "SUCCESS" or an error section.
 * Also the port type of the mediator web service.
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface MessageMediatorInterface
{
	boolean isAlive();

	String processMessage(String hl7MessageRequest);

	@WebMethod(operationName = "processMessageWithPersist")
	String processMessage(String hl7MessageRequest, Boolean persistOriginalMessage);
}
