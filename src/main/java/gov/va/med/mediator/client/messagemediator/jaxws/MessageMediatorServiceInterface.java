/*
 * Builds a JAX-WS client for the message mediator web service. A static initializer resolves the
 * WSDL location once into a shared URL, which the no-argument constructor pairs with a fixed
 * service QName; the other constructor takes both from the caller. The getters then ask the
 * Service for a MessageMediatorInterface proxy bound to the HTTP port, optionally with
 * WebServiceFeature settings.
 */
package gov.va.med.mediator.client.messagemediator.jaxws;

import gov.va.med.mediator.client.messagemediator.MessageMediatorInterface;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "MessageMediatorServiceInterface",
wsdlLocation = "http://IP              /mediator-ws/mediator-service?wsdl",
targetNamespace = "http://messagemediator.client.mediatorDOMAIN.EXT ")
public class MessageMediatorServiceInterface
extends Service
{

    private final static URL MESSAGEMEDIATORSERVICEINTERFACE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(MessageMediatorServiceInterface.class.getName());
    static {
    	URL url = null;
    	try {
    	 // The WSDL spec below is absolute, so the URL constructor takes its protocol and host
    	 // from the spec, not from this base.
    	 URL baseUrl = MessageMediatorServiceInterface.class.getResource(".");
         url = new URL(baseUrl, "http://IP              /mediator-ws/mediator-service?wsdl");
    	} catch (MalformedURLException e) {
    		logger.warning("Failed to create URL for the wsdl Location: 'http://IP              /mediator-ws/mediator-service?wsdl', retrying as a local file");
    		logger.warning(e.getMessage());
    	}
    	// Assigned after the try so the final field is set exactly once on either path; it is null
    	// when the URL could not be built.
    	MESSAGEMEDIATORSERVICEINTERFACE_WSDL_LOCATION = url;
    }

    /**
     * Lets callers use a WSDL location and service name other than the built-in ones.
     */
    public MessageMediatorServiceInterface(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public MessageMediatorServiceInterface() {
        super(MESSAGEMEDIATORSERVICEINTERFACE_WSDL_LOCATION, new QName("http://messagemediator.client.mediatorDOMAIN.EXT ", "MessageMediatorServiceInterface"));
    }

    /**
     *
     * @return
     *     returns MessageMediatorInterface
     */
    @WebEndpoint(name = "MessageMediatorInterfaceHttpPort")
    public MessageMediatorInterface getMessageMediatorInterfaceHttpPort() {
        return super.getPort(new QName("http://messagemediator.client.mediatorDOMAIN.EXT ", "MessageMediatorInterfaceHttpPort"), MessageMediatorInterface.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns MessageMediatorInterface
     */
    @WebEndpoint(name = "MessageMediatorInterfaceHttpPort")
    public MessageMediatorInterface getMessageMediatorInterfaceHttpPort(WebServiceFeature... features) {
        // Same port lookup as the no-argument getter, passing the features through to configure
        // the proxy.
        return super.getPort(new QName("http://messagemediator.client.mediatorDOMAIN.EXT ", "MessageMediatorInterfaceHttpPort"), MessageMediatorInterface.class, features);
    }

}
