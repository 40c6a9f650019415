/*
 * Plain data bean pairing a local identifier and a national identifier, each with its own domain,
 * plus a status string; every field starts null and is read and written only through its getter
 * and setter, with no checks or links between fields.
 */
package gov.va.med.cds.tools.cleanup.errorq;

/**
 * Holds local and national identifier data and a status.
 * Getters and setters should be self explanatory.
 */
 public class PsimGraphMessageHandlerData {
    /**
     * Each identifier is stored apart from its domain, so a caller must set both to describe one
     * identifier.
     */
    private String localIdentifier;
    private String nationalIdentifier;
    private String localIdentifierDomain;
    private String nationalIdentifierDomain;
    /**
     * Free-form text; the class places no limit on its values.
     */
    private String status;
    public PsimGraphMessageHandlerData() {
        super();
    }
    public void setLocalIdentifier(String localIdentifier) {
        this.localIdentifier = localIdentifier;
    }
    public String getLocalIdentifier() {
        return localIdentifier;
    }
    public void setLocalIdentifierDomain(String localIdentifierDomain) {
        this.localIdentifierDomain = localIdentifierDomain;
    }
    public String getLocalIdentifierDomain() {
        return localIdentifierDomain;
    }
    public void setNationalIdentifier(String nationalIdentifier) {
        this.nationalIdentifier = nationalIdentifier;
    }
    public String getNationalIdentifier() {
        return nationalIdentifier;
    }
    public void setNationalIdentifierDomain(String nationalIdentifierDomain) {
        this.nationalIdentifierDomain = nationalIdentifierDomain;
    }
    public String getNationalIdentifierDomain() {
        return nationalIdentifierDomain;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getStatus() {
        return status;
    }
}
