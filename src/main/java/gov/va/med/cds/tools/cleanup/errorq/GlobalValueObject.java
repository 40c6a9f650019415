/*
 * Mutable holder for one message's sending application, sending facility, control ID, date-time
 * and processed count, with reset to clear it for reuse and toString to print every field in
 * quotes.
 */
package gov.va.med.cds.tools.cleanup.errorq;

/**
 * Holds the identifying values of a message.
 */
public class GlobalValueObject {

  private String sendingApp;
  private String sendingFacility;
  private String messageControlId;
  private String messageDateTime;
  /**
   * As an int field this starts at 0, and reset returns it to 0 rather than null like the string
   * fields.
   */
  private int    numberOfTimeMessageProcessed;


  public GlobalValueObject() {
  }

    public String getSendingApp() {
        return sendingApp;
    }

    public void setSendingApp(String sendingApp) {
        this.sendingApp = sendingApp;
    }

    public String getSendingFacility() {
        return sendingFacility;
    }

    public void setSendingFacility(String sendingFacility) {
        this.sendingFacility = sendingFacility;
    }

    public String getMessageControlId() {
        return messageControlId;
    }

    public void setMessageControlId(String messageControlId) {
        this.messageControlId = messageControlId;
    }

    public String getMessageDateTime() {
        return messageDateTime;
    }

    public void setMessageDateTime(String messageDateTime) {
        this.messageDateTime = messageDateTime;
    }

  public int getNumberOfTimeMessageProcessed() {
      return numberOfTimeMessageProcessed;
    }

    public void setNumberOfTimeMessageProcessed(int numberOfTimeMessageProcessed) {
        this.numberOfTimeMessageProcessed = numberOfTimeMessageProcessed;
    }

  /**
   * Clears all five fields so one instance can be refilled for another message; strings become
   * null and the count becomes 0.
   */
  public void reset() {
    this.setMessageControlId(null);
      this.setSendingApp(null);
      this.setSendingFacility(null);
      this.setMessageDateTime(null);
      this.setNumberOfTimeMessageProcessed(0);
    }

  /**
   * Overridding to <code>toString</code> for better readability.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(200);
    // Unset string fields print as the text null inside the quotes, e.g. SendingApp: 'null'.
    sb.append("SendingApp: '")
      .append(this.getSendingApp())
      .append("', SendingFacility: '").append(this.getSendingFacility())
      .append("', Message Control ID: '").append(this.getMessageControlId())
      .append("', Message Datetime: '").append(this.getMessageDateTime()).append("'")
      .append(", Number of times processed: '" + this.getNumberOfTimeMessageProcessed() + "'");
    return sb.toString();
  }

}
