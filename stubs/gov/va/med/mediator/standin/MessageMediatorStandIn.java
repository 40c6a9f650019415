package gov.va.med.mediator.standin;

import gov.va.med.mediator.client.messagemediator.MessageMediatorInterface;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

/**
 * STAND-IN for the site's message mediator web service, which routes messages on to other systems
 * and is not rebuilt here. It prints each message it receives and answers "SUCCESS" for an HL7
 * message (one that starts with MSH), an error section for anything else.
 * 
 * Run: java -Dmediator.port=8088 ... gov.va.med.mediator.standin.MessageMediatorStandIn
 */
@WebService(serviceName = "MessageMediatorServiceInterface",
portName = "MessageMediatorInterfaceHttpPort",
targetNamespace = "http://messagemediator.client.mediatorDOMAIN.EXT ",
endpointInterface = "gov.va.med.mediator.client.messagemediator.MessageMediatorInterface")
public class MessageMediatorStandIn implements MessageMediatorInterface
{
	public static final String PATH = "/mediator-ws/mediator-service";

	@Override
	public boolean isAlive()
	{
		return true;
	}

	@Override
	public String processMessage(String hl7MessageRequest)
	{
		return processMessage(hl7MessageRequest, null);
	}

	@Override
	public String processMessage(String hl7MessageRequest, Boolean persistOriginalMessage)
	{
		System.out.println("Mediator stand-in received (persistOriginalMessage: " + persistOriginalMessage + "): "
				+ String.valueOf(hl7MessageRequest).replace('\r', '\n'));
		if (hl7MessageRequest != null && hl7MessageRequest.startsWith("MSH"))
			return "SUCCESS";
		return "<errorSection>Mediator stand-in: not an HL7 message</errorSection>";
	}

	/**
	 * Publishes the stand-in on localhost at PATH, on the port given by -Dmediator.port (8088).
	 */
	public static void main(String[] args)
	{
		String address = "http://localhost:" + Integer.getInteger("mediator.port", 8088) + PATH;
		Endpoint.publish(address, new MessageMediatorStandIn());
		System.out.println("Mediator stand-in published: " + address + "?wsdl");
	}
}
