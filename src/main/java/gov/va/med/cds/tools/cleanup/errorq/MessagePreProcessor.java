package gov.va.med.cds.tools.cleanup.errorq;

import ca.uhn.hl7v2.HL7Exception;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pre-processes a message before it is sent to the MM.
 *
 * <P>Pre-processing corrects problems in the message that may interfere
 * with the handler.
 * </P>
 */
public class MessagePreProcessor
{

  private static Log logger = LogFactory.getLog(MessagePreProcessor.class);

  /**
   * Create a String array of the fields in the MSH segment so they may be used for various funtions
   * @param aHL7Request
   * @return the MSH fields
   * @throws HL7Exception if the message does not start with MSH
   */
  public static String[] getParsedMSHSegment(String aHL7Request)
    throws HL7Exception
  {
    // Slots 0 and 1 are filled by hand, so split fields start at index 2.
    int                currentFieldIndex = 2;
    char               fieldSeparator;
    String             messageStart;
    String[]           parsedMSHSegment = null;
    // Simple sanity checks
    if ((aHL7Request.length() > 4) && (aHL7Request.startsWith("MSH")))
    {
      // Slots 2 to 24 hold 23 fields. A 24th separator throws ArrayIndexOutOfBoundsException.
      // Unused slots stay null.
      parsedMSHSegment = new String[25]; // Should be plenty of spaces
      // The character after "MSH" is the field separator. For "MSH|^~\&|APP|FAC|" the result is
      // MSH, |, ^~\&, APP, FAC.
      fieldSeparator = aHL7Request.charAt(3);
      parsedMSHSegment[0] = "MSH";
      parsedMSHSegment[1] = aHL7Request.substring(3,4);
      int fieldStartIndex = 4;
      for (int i=4; i < aHL7Request.length(); i++)
      {
        if (aHL7Request.charAt(i) == fieldSeparator)
        {
          // A field is stored only when a separator follows it. Text after the last separator is
          // not kept.
          parsedMSHSegment[currentFieldIndex++] = aHL7Request.substring(fieldStartIndex,i);
          fieldStartIndex = i + 1;
        }
        // Parsing stops at the first CR or LF, so only the MSH segment is read.
        if (aHL7Request.charAt(i) == '\r' || aHL7Request.charAt(i) == '\n') {
          break;
        } // Only want to parse the MSH segment and this should be on one line
      }
    }
    else
    { // Something isn't right with the HL7 message..
      // Input of length 4 or less also ends up here. Only the first two characters are reported.
      if (aHL7Request.length() > 2)
      {
        messageStart = aHL7Request.substring(0,2);
      }
      else
      {
        messageStart = aHL7Request;
      }
      throw new HL7Exception("Message Invalid, HL7 messages must start with MSH. It starts with: "+ messageStart);
    }
    return parsedMSHSegment;
  }


  /**
   * Pre-process the message based on its sending application.
   *
   * @param aHL7Request String
   * @return the message, modified if necessary
   * @throws HL7Exception
   */
  public static String preProcessHL7Message(String aHL7Request)
    throws HL7Exception
  {
    String[] parsedMSHSegment = getParsedMSHSegment(aHL7Request); // Get MSH segment as an array for our functions to use
    String sendingApplication;
    // The array always has 25 slots. The null check covers messages with too few MSH fields.
    if (parsedMSHSegment.length > ErrorQueueConstant.MESSAGE_SENDING_APPLICATION_INDEX
        && parsedMSHSegment[ErrorQueueConstant.MESSAGE_SENDING_APPLICATION_INDEX] != null)
    {
      sendingApplication = parsedMSHSegment[ErrorQueueConstant.MESSAGE_SENDING_APPLICATION_INDEX];
      // Now call methods to pre-process the message
      if (sendingApplication.equals("LA7LAB"))
      { // This is where we check for and update the empty OBX segments
         aHL7Request = handleEmptyLabObx5(aHL7Request);
      }
      if (sendingApplication.equals("HDRPREF") || sendingApplication.equals("HDRPRES") || sendingApplication.equals("HDRPPAR"))
      { // This is where we check for and update the carriage returns embedded in the message
        aHL7Request = handleRxCRinRXEorNTE(aHL7Request);
      }
    }

    return aHL7Request;
  }

  /**
   * Modify the HL7 message.
   * If the OBX segment has empty double quotes where it
   *    shouldn't then handler will fail when parsing
   *    the message. So add a check for them here and update.
   *
   * @param hl7Message
   * @return hl7Message (modified, if necessary)
   * @throws HL7Exception
   */

  private static String handleEmptyLabObx5( String hl7Message ) throws HL7Exception {
    if (logger.isDebugEnabled()){
      logger.debug(" Begin.");
    }

    /*
     * OBX segment with an empty field 2 and field 5 (value) set to two empty double quotes ("").
     * This fails the parser so remove the double quotes here with a regex.
     */
    String regexPattern =  "OBX\\|\\d*\\|\\|[^\\|]*\\|[^\\|]*\\|\"\"\\|";
    Pattern pattern = Pattern.compile( regexPattern ); 
    Matcher matcher = pattern.matcher( hl7Message );

    while (matcher.find()){
      MatchResult mr = matcher.toMatchResult();
      String replacementString = mr.group();
      /*
       * Keep everything before the double quotes that precede the last separator, then close the field.
       */
      int idx = ((replacementString.lastIndexOf('|') - 2)); 
      replacementString = replacementString.substring(0, idx) + "|";
      // replaceFirst hits the same segment because each new matcher scans from the start. The loop
      // ends once no "" field remains.
      hl7Message = hl7Message.replaceFirst(regexPattern, Matcher.quoteReplacement(replacementString));
      matcher = pattern.matcher( hl7Message );  // Must reset matcher here since hl7Message is new from replace
    }

    if (logger.isDebugEnabled()){
      logger.debug(" End.");
    }

    return hl7Message;
  }
  /**
   * Modify the HL7 message.
   * If the message has any RXE or NTE segments with carriage returns we need
   *    to remove the CR and replace the segment.
   *
   * @param hl7Message
   * @return hl7Message (modified, if necessary)
   * @throws HL7Exception
   */
  private static String handleRxCRinRXEorNTE( String hl7Message ) throws HL7Exception {

    /*
     * Group 1 matches either an RXE segment up to the next RXR or FT1 segment,
     * or an NTE segment spanning several lines up to the next NTE, ORC or FT1 segment.
     */
    String regexPattern = "\\R((RXE(.*\\R(?!NTE))*?)(?=RXR|FT1)|(NTE(.*\\R(?!(NTE|ORC|FT1))(.*\\R)+?)(?=(NTE|ORC|FT1))))";

    // Process RXE and NTE segments
    hl7Message = handleRxCRinSegmentRXEorNTE(hl7Message, regexPattern);
    return hl7Message;
  }

  private static String handleRxCRinSegmentRXEorNTE( String hl7Message, String regexPattern  ) throws HL7Exception {

    StringBuilder newString;
    int              group1Start, group1End;

    if (logger.isDebugEnabled()){
      logger.debug(" Begin.");
    }

    String regexMatch;
    String badPart;
    String[] lines;

    Pattern pattern = Pattern.compile( regexPattern );
    Matcher matcher = pattern.matcher( hl7Message );

    while (matcher.find()){
      if (logger.isDebugEnabled()){
        logger.info("Found RegEx match in HL7 message - checking for extra end of lines.");
      }
      regexMatch = matcher.group(1); // Grabs all of the grouped sections from the RegEx
      if (logger.isDebugEnabled()){
        logger.debug("RegEx match: '" + regexMatch + "'");
      }
      group1Start = matcher.start(1);
      group1End   = matcher.end(1);
      badPart = hl7Message.substring(group1Start, group1End);
      if (logger.isDebugEnabled()){
        logger.debug("group1 start/group1 end: " + group1Start + "/" + group1End);
        logger.debug("badPart: '" + badPart + "'");
      }
      // Trailing empty strings are dropped by split. A single line means nothing needs joining.
      lines = regexMatch.split("\\R"); // Split on any linebreak
      if (lines.length > 1){
        if (logger.isInfoEnabled()){
          logger.info("Found CR in match - fix may be needed");
        }
        newString = new StringBuilder(200); // Start more than big enough
        for (String line : lines) {
          if (logger.isDebugEnabled()){
            logger.debug("splitline: '" + line + "'");
          }
          // Lines are joined with spaces. For example "RXE|a\rmore\r" becomes "RXE|a more\r".
          newString.append(line).append(' ');
        }
        // Set the last space added as a carriage return so the segment still ends with one
        newString.setCharAt(newString.lastIndexOf(" "), '\r');
        if (logger.isDebugEnabled()){
          logger.debug("badpart replacement: '" + newString.toString() + "'");
        }
        // Replace directly in the hl7Message and rescan it
        hl7Message = hl7Message.replace(badPart, newString.toString());
        matcher.reset(hl7Message);
        if (logger.isInfoEnabled()){
          logger.info("Found CR in segment - fixed");
        }
      }
    }

    if (logger.isDebugEnabled()){
      logger.debug(" End.");
    }

    return hl7Message;
  }
}
