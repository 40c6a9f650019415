package gov.va.med.mediator.client.messagemediator.jaxws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.va.med.mediator.client.messagemediator.MessageMediatorInterface;
import gov.va.med.mediator.standin.MessageMediatorStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;

import org.junit.Test;

public class MessageMediatorServiceInterfaceTest
{
	@Test
	public void portReachesTheMediatorServiceWithAndWithoutTheFlag() throws Exception
	{
		// Binding port 0 lets the OS pick a free port; the socket closes before publishing so the
		// endpoint can take it.
		int freePort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			freePort = socket.getLocalPort();
		}
		String address = "http://localhost:" + freePort + MessageMediatorStandIn.PATH;
		Endpoint endpoint = Endpoint.publish(address, new MessageMediatorStandIn());
		PrintStream out = System.out;
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		System.setOut(new PrintStream(received, true));
		try
		{
			MessageMediatorInterface port = new MessageMediatorServiceInterface(new URL(address + "?wsdl"),
					new QName("http://messagemediator.client.mediatorDOMAIN.EXT ", "MessageMediatorServiceInterface"))
					.getMessageMediatorInterfaceHttpPort();

			assertTrue(port.isAlive());
			assertEquals("SUCCESS", port.processMessage("MSH|^~\\&|HDRVTLS|500^ALBANY|\rPID|1|"));
			assertTrue(port.processMessage("not HL7", Boolean.TRUE).contains("<errorSection>"));
		}
		finally
		{
			System.setOut(out);
			endpoint.stop();
		}
		// The one-argument call arrives with a null flag, and carriage returns print as line
		// feeds.
		assertTrue(received.toString(), received.toString().contains("(persistOriginalMessage: null): MSH|^~\\&|HDRVTLS|500^ALBANY|\nPID|1|"));
		assertTrue(received.toString(), received.toString().contains("(persistOriginalMessage: true): not HL7"));
	}
}
