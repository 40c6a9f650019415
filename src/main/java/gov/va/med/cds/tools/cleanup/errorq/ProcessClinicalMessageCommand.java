/*
 * Command that forwards the HL7 string and audit flag to an injected message mediator and returns
 * the mediator's reply.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import gov.va.med.mediator.client.messagemediator.MessageMediatorInterface;

public class ProcessClinicalMessageCommand implements MessageCommandInterface {
    
    private MessageMediatorInterface messageMediator; 

    @Override
    public String execute(String hl7String, Boolean auditMessage) {
	
	// setMessageMediator must be called first, or this field is null and the call throws.
	return messageMediator.processMessage( hl7String, auditMessage);

    }

    /**
     * @param messageMediator the messageMediator to set
     */
    public void setMessageMediator(MessageMediatorInterface messageMediator) {
        this.messageMediator = messageMediator;
    }

}
