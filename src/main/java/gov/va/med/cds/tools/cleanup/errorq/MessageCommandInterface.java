/*
 * Contract for running one command on an HL7 message string.
 */
package gov.va.med.cds.tools.cleanup.errorq;

public interface MessageCommandInterface {
  
    public String execute(String hl7String, Boolean auditMessage);

}
