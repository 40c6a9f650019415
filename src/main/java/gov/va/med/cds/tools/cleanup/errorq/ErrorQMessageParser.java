/*
 * Takes HL7 message text pulled from an error queue table and decides, by its sending application,
 * whether to discard it, back it up to the database as out of date, or repair its facility fields
 * and pass it to a configured handler. parseMessage first reads MSH fields from the raw text with
 * MessagePreProcessor and records them in the thread-local GlobalValueObject. It then parses the
 * text with HAPI and reads or edits fields through a Terser. Configuration is injected through the
 * setters, and the handler map and the age map must be set before parseMessage runs. The bean
 * factory supplies a DAO for each backed-up message.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v24.datatype.EI;
import ca.uhn.hl7v2.model.v24.message.ORU_R01;
import ca.uhn.hl7v2.model.v24.message.RDE_O11;
import ca.uhn.hl7v2.model.v24.message.RDS_O13;
import ca.uhn.hl7v2.parser.EncodingNotSupportedException;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextImpl;

import gov.va.med.cds.tools.cleanup.errorq.exception.ErrorQCleanupException;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 *   This is the main class that should be invoked in order to process an HL7 message retrieved from the queue table for
 *   requests/responses.
 */
public class ErrorQMessageParser implements BeanFactoryAware
{
    private static Log logger = LogFactory.getLog( ErrorQMessageParser.class );
    private static final String T_SENDING_APPLICATION    = "/MSH-3";
    private static final String T_MESSAGE_DATE_TIME      = "/MSH-7";
    private static final String T_STATION_NUMBER         = "/MSH-4-1";
    private static final String T_SENDING_FACILITY_ID    = "/MSH-4-2";
    /**
     * The leading '.' makes the Terser search for PID anywhere in the message structure, and (2)
     * is a zero-based repetition index, so these two paths address the third repetition of PID-3:
     * component 5 and subcomponent 6.2.
     */
    private static final String T_IDENTIFIER_TYPE        = "/.PID-3(2)-5";
    private static final String T_ASSIGNING_FACILITY     = "/.PID-3(2)-6-2";
    private static final String T_MESSAGE_CONTROL_ID     = "/MSH-10";
    
    /**
     * Keyed by the exact MSH-3 text taken from the raw message; a sending application with no
     * entry makes parseMessage throw ErrorQCleanupException.
     */
    private Map<String,ErrorQHandlerInformation> sendingApplicationToErrorQHandlerInfoMap;
    /**
     * Messages from these applications are only logged as discarded: they are neither saved nor
     * forwarded. A null list disables the check.
     */
    private List<String> knownRejectableSendingAppList;
    /**
     * Maps station number to facility name; it is read forward by key and in reverse through
     * getKeyFromValue.
     */
    private Map<String,String> facilityIdMap;
    /**
     * Sending application to maximum message age in days, held as text; a missing or empty entry
     * means messages from that application never count as out of date.
     */
    private Map<String,String> messageValidAgeMap;
    /**
     * Injected by Spring through BeanFactoryAware and used to fetch "errorQueueMessageDao" for
     * each out-of-date message.
     */
    private BeanFactory beanFactory;
    
    /**
     * Processes an HL7 message using a new ErrorQueueCleanUpLogger.
     * 
     * @param aDecodedHl7Message String for input message
     * @return the result of the message handler, or null
     */
    public String parseMessage( String aDecodedHl7Message )
    {
        // Each call gets its own logger, so log state is never shared between messages.
        return parseMessage( aDecodedHl7Message, new ErrorQueueCleanUpLogger() );
    }
    
    /**
     * Process an HL7 message retrieved from an HL7ERROQ queue table. If the message cannot be processed, an exception is
     * thrown.
     * 
     * @param aDecodedHl7Message      HL7 message retrieved from queue table.
     * @param anErrorQueueCleanUpLogger   Instance of a ErrorQueueCleanUpLogger used to log information about the message and processing.
     * @return String the return reult message
     */
    public String parseMessage( String aDecodedHl7Message, ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger )
    {
        // Stays null for discarded and backed-up messages; only the handler path sets it.
        String returnValue = null;
        // Written to the thread-local before anything else, so if pre-parsing fails the value left
        // on this thread is not the previous message's sending app.
        String sendingApp = "UNKNOWN";
        
        if ( logger.isDebugEnabled())
            logger.debug( " Begin." );
        
        //Reset the sending app in the thread-local value object
        GlobalValueObject gvo = ErrorQueueThreadLocal.get();
        gvo.setSendingApp( sendingApp );
        ErrorQueueThreadLocal.set( gvo );
        String messageControlId = null;
        String messageDateTime = null;
        
        try
        {
            //Pre Parse out the MsgControlId and MsgDateTime
            String[] headerFields = MessagePreProcessor.getParsedMSHSegment( aDecodedHl7Message );
            // The indexes match the MSH field numbers used in the Terser paths above.
            messageControlId = headerFields[ErrorQueueConstant.MESSAGE_CONTROL_ID_INDEX];
            messageDateTime =  headerFields[ErrorQueueConstant.MESSAGE_DATETIME_INDEX];
            // May be null or empty here, in which case gvo keeps "UNKNOWN" from the reset above.
            sendingApp =  headerFields[ErrorQueueConstant.MESSAGE_SENDING_APPLICATION_INDEX];
            
            // Collects every header problem; any entry aborts the message. For example, an empty
            // control ID with log id 42 becomes "42" and is logged, but the message is still
            // rejected because sb is no longer empty.
            StringBuilder sb = new StringBuilder();
            if ((sendingApp != null) &&  (!sendingApp.isEmpty())) {
                gvo.setSendingApp( sendingApp );
            }
            else {
                sb.append("Sending app is null or empty, set to UNKNOWN.");
            }
            if ((messageControlId == null ) || (messageControlId.isEmpty())) {
                messageControlId = String.valueOf(anErrorQueueCleanUpLogger.getLogId());
                sb.append(" Message control ID is null or empty, set to: " + messageControlId + ".");
            }
            gvo.setMessageControlId( messageControlId );
            if ((messageDateTime != null ) && (!messageDateTime.isEmpty())){
                gvo.setMessageDateTime( messageDateTime );
            } else {
                sb.append(" Message datetime is null or empty.");
            }
            if (sb.length() > 0) {
                // Logged with whatever substitutes were applied. The HL7Exception is caught by the
                // clause just below and only serves to route control there.
                anErrorQueueCleanUpLogger.logParseInfo( messageControlId, sendingApp, messageDateTime );
                throw new HL7Exception(sb.toString());
            }
        } catch( HL7Exception e ) {
            // The raw message text is logged as exception detail and the failure rethrown as the
            // unchecked ErrorQCleanupException, which this method does not declare.
            anErrorQueueCleanUpLogger.logCdsExceptionDetail( aDecodedHl7Message );
            throw new ErrorQCleanupException(e,e.getMessage());
        }
        try
        {
            // Runs only after the header checks pass; from here on, the pre-processed text is the
            // one that is saved, forwarded or logged on failure.
            aDecodedHl7Message = MessagePreProcessor.preProcessHL7Message( aDecodedHl7Message );
            Message message = ErrorQMessageParser.parseUsingHapi( aDecodedHl7Message );
            anErrorQueueCleanUpLogger.logMessageType( message );
            Terser terser = new Terser( message );
            String sendingFacility = terser.get( T_SENDING_FACILITY_ID );
            gvo.setSendingFacility( sendingFacility );
            
            if ( logger.isDebugEnabled() )
                logger.debug( "Message properties: " + gvo.toString());
            
            // Stored again so the thread-local copy includes the sending facility read from the
            // parsed message.
            ErrorQueueThreadLocal.set( gvo );
            
            anErrorQueueCleanUpLogger.logParseInfo( messageControlId, sendingApp, messageDateTime );
            
            // Checked in order: rejectable application, then message age, then the forwarding
            // path. Only the last one reaches a handler.
            if ( knownRejectableSendingAppList != null && knownRejectableSendingAppList.contains( sendingApp ) ) {
                // we know we may reject message from this sending application. Reject it
                anErrorQueueCleanUpLogger.logCdsExceptionDetail("Discarding message based on Sending Application:" + sendingApp);
            } else if ( isMessageOutOfDate( messageDateTime,  "yyyyMMddHHmmssZ", sendingApp ) ) {
                if ( logger.isDebugEnabled() ) 
                    logger.debug( "messageControlId: " + messageControlId + " is out-of-date, backup message to database" );
                
                // All DAO fields are filled through setters before save(), so none carry over from
                // an earlier use of the bean.
                ErrorQueueMessageDao dao = (ErrorQueueMessageDao)beanFactory.getBean( "errorQueueMessageDao" );
                dao.setRequestId( messageControlId );
                dao.setHl7Clob( aDecodedHl7Message );
                dao.setMessageDateTime( messageDateTime );
                dao.setMessageStatus( "BK" );
                dao.setMessageType( sendingApp );

                dao.save();
                if ( logger.isDebugEnabled() ) {                    
                    logger.debug( "Message: messageControlId: " + messageControlId + " successfully saved " );
                }
                
                // Reached only when save() returned without throwing; a failed save leaves the
                // removal unlogged.
                anErrorQueueCleanUpLogger.logRemovedFromQueue();
                
                if ( logger.isDebugEnabled() ) {
                    logger.debug( "Message: messageControlId: " + messageControlId + " process log is updated" );
                }

            } else {
                //If message does not have MSA segment then create possible missing 
                //facility ids in pre-process stage.
                if( !aDecodedHl7Message.contains("MSA") && sendingApp != null && !sendingApp.trim().contains("MPIF TRIGGER") ) {
                    aDecodedHl7Message = modifyHL7Msg( message, terser, messageControlId, anErrorQueueCleanUpLogger );
                }
                ErrorQHandlerInformation errorQHandlerInfo = sendingApplicationToErrorQHandlerInfoMap.get( sendingApp );

                EntityIdentifier recordIdentifier = null; 
                // The ErrorQCleanupException clause comes first so that this runtime exception
                // passes through unchanged and is not logged again by the RuntimeException clause.
                // HL7Exception goes on to the outer catch, where it is wrapped.
                try {
                    if( errorQHandlerInfo == null )
                    {
                        String str = " Unknown sending app (" + InputValidator.validateInput(sendingApp) +
                                ") in sendingApplicationToErrorQHandlerInfoMap. Unable to get record identifier for messageControlId: " +
                                InputValidator.validateInput(messageControlId);
                        logger.error( str );
                        throw new ErrorQCleanupException(str);
                    }
                    recordIdentifier = getRecordIdentifier( message, errorQHandlerInfo.getHl7RecordIdSegment() );
                    
                } catch( ErrorQCleanupException e ) {
                    throw e;
                } catch( HL7Exception e ) {
                    logger.error( " Unable to get record identifier for message: " + e.getMessage() );
                    logger.error( " messageControlId: " + InputValidator.validateInput(messageControlId) +
                            ", sendingApp: " + InputValidator.validateInput(sendingApp) );
                    throw e;
                } catch( RuntimeException e ) {
                    logger.error( " Unable to get record identifier for message: " + e.getMessage() );
                    logger.error( " messageControlId: " + InputValidator.validateInput(messageControlId) +
                            ", sendingApp: " + InputValidator.validateInput(sendingApp) );
                    throw e;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug( " Forward message to Mediator " );
                }
                // The handler receives the possibly repaired text, the header table name from the
                // handler info, and the record identifier. Whatever it returns becomes this
                // method's result.
                returnValue = errorQHandlerInfo.getMessageHandler().handleMessage( aDecodedHl7Message,
                        errorQHandlerInfo.getHdrTableName(), recordIdentifier, messageDateTime, anErrorQueueCleanUpLogger );
            }
        } catch( EncodingNotSupportedException ense )  {
            // aDecodedHl7Message has been reassigned by this point, so the text logged is the
            // pre-processed or modified form, not the text first received.
            anErrorQueueCleanUpLogger.logCdsExceptionDetail( aDecodedHl7Message );
            throw new ErrorQCleanupException(ense, ense.getMessage());
        } catch( HL7Exception e ) {
            anErrorQueueCleanUpLogger.logCdsExceptionDetail( aDecodedHl7Message );
            throw new ErrorQCleanupException(e,e.getMessage());
        }
        if ( logger.isDebugEnabled())
            logger.debug( " End with return value: '" + returnValue + "'" );

        return returnValue;
    }
    
    /**
     * Parses the input string as an HL7 message using the HAPI pipe parser.
     * Parse failures are logged at debug level and thrown.
     *
     * @param aHL7Request An HL7 message string.
     * @return The parsed message.
     * @throws EncodingNotSupportedException Is there is another parsing problem.
     * @throws HL7Exception Throws an exception.
     */
    public static Message parseUsingHapi( String aHL7Request )
    throws EncodingNotSupportedException,
    HL7Exception
    {
        Message returnMessage = null;

        if ( logger.isDebugEnabled() )
            logger.debug( " Begin" );

        // A new parser is built on every call, so no parser state is shared between calls or
        // threads.
        PipeParser hapiParser = new PipeParser();
        hapiParser.setValidationContext( new ValidationContextImpl());
        
        try
        {
            returnMessage = hapiParser.parse( aHL7Request );
           if ( logger.isDebugEnabled() )
               logger.debug( "Call hapiParser.parse() completed successfully" );

        }
        catch ( Exception e )
        {
            if ( logger.isDebugEnabled() )
                logger.debug( "Call hapiParser.parse( aHL7Request ) - Exception: " + e.getMessage() );
            // HL7Exception subclasses, including EncodingNotSupportedException, are rethrown as
            // they are; any other failure is wrapped with its cause kept.
            if ( e instanceof HL7Exception )
                throw (HL7Exception) e;
            throw new HL7Exception( e.getMessage(), e );
        }

        if ( logger.isDebugEnabled() )
            logger.debug( " End." );

        return returnMessage;
    }

    private String modifyHL7Msg( Message anHL7Message, Terser aTerser, String aMessageControlId,
            ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger ) throws HL7Exception
    {
        // Fills empty facility fields from facilityIdMap and returns the re-encoded message. When
        // both MSH-4.1 and MSH-4.2 are empty, it logs the message and throws. When PID-3(2).5 is
        // "PI" and PID-3(2).6.2 is empty, it copies the station number into 6.2. When the type is
        // "PI" and MSH-4.2 is empty, it fills MSH-4.2 from the map. In every other case the
        // message is only re-encoded.
        String sendingFacilityId = null,
               sendingFacilityName = null,
               assigningFacility = null,
               messageIdentifier  = null;
        String modifiedHl7Msg = null;

        if ( logger.isDebugEnabled() )
            logger.debug( "modifyHL7Msg(Message msg, Terser terser): Begin." );

        //Facility information is coded in the 4th field
        //Station number
        sendingFacilityId = aTerser.get( T_STATION_NUMBER );
        //Sending facility id
        sendingFacilityName = aTerser.get( T_SENDING_FACILITY_ID );

        // if both are null or empty then it is a problem
        anErrorQueueCleanUpLogger.logFacility( sendingFacilityId, sendingFacilityName );

        if (    ( sendingFacilityId != null && !sendingFacilityId.equals( "" ) )
                || ( sendingFacilityName != null && !sendingFacilityName.equals( "" ) )
                )
        {
            // Read only after at least one of MSH-4.1 and MSH-4.2 has proved non-empty.
            assigningFacility = aTerser.get( T_ASSIGNING_FACILITY );
            messageIdentifier = aTerser.get( T_IDENTIFIER_TYPE );
            //Get the field and do a null check
            if ( messageIdentifier != null && messageIdentifier.equals( "PI" ) &&
                    ( assigningFacility == null ||  assigningFacility.equals( "" ))
                )
            {
                //sending facility id is empty but facility name in MSH 4.2 is present. get id from facilityIdMap
                if ( ( sendingFacilityId == null || sendingFacilityId.equals( "" ) )
                        && sendingFacilityName != null  && !sendingFacilityName.equals( "" ) )
                {
                    logger.warn( "modifyHL7Msg(Message msg, Terser terser): MSH 4.1 is empty and getting it from facilityId Map" );
                    // multiple facility keys can map to the same value; the last match wins
                    sendingFacilityId = (String)getKeyFromValue( facilityIdMap, sendingFacilityName );
                    if ( sendingFacilityId == null || sendingFacilityId.equals( "" )) {
                        //can't get facility ID from map either
                        tryToLogMessage( anHL7Message, anErrorQueueCleanUpLogger );
                        throw new ErrorQCleanupException(
                                "MSH 4.1 is empty and not in facilityId map and thus cannot populate the empty PID 3.6.2");
                    }
                }
                
                // Edits the parsed message through the Terser; the text changes only when the
                // message is encoded at the end of this method.
                aTerser.set( T_ASSIGNING_FACILITY, sendingFacilityId );
                
            }
            else
            {
                if ( messageIdentifier != null && messageIdentifier.equals( "PI" ) &&
                        ( sendingFacilityName == null || sendingFacilityName.equals( "" ) ))
                {
                    // no facility name in MSH 4.2, get  name from facilityIdMap.
                    logger.warn( "modifyHL7Msg(Message msg, Terser terser): MSH 4.2 is empty and getting it from facilityId Map" );
                    // A station that is null or not a key in the map gives a null name, which
                    // leads to the rejection below unless the station-200 rule supplies one.
                    sendingFacilityName = facilityIdMap.get( sendingFacilityId );
                    //for station 200, take the station number from the start of the message control ID
                    if(sendingFacilityName == null && sendingFacilityId != null && sendingFacilityId.equals("200"))
                    {
                        try{
                        // With control ID "5041234", the station becomes "504" and is also written
                        // to PID-3(2).6.2. A control ID shorter than three characters throws here;
                        // the catch swallows it, the name stays null, and the check below rejects
                        // the message.
                        sendingFacilityId = aMessageControlId.substring( 0, 3 );
                        sendingFacilityName = facilityIdMap.get(sendingFacilityId);
                        aTerser.set(T_ASSIGNING_FACILITY, sendingFacilityId );
                   }catch(Exception ex){
                       // ignored
                   }
                    }
                    
                    if ( sendingFacilityName == null || sendingFacilityName.equals( "" )) {
                     //can't get facility name from map either
                        tryToLogMessage( anHL7Message, anErrorQueueCleanUpLogger );
                        throw new ErrorQCleanupException(
                                "MSH 4.2 is empty and 4.1 ( "  + sendingFacilityId + " ) is not in facilityId map and thus cannot populate the empty MSH 4.2");
                    }
                    // Writes the looked-up name into MSH-4.2 of the parsed message.
                    aTerser.set( T_SENDING_FACILITY_ID, sendingFacilityName );
                    
                }
            }
        }
        else
        {
            tryToLogMessage( anHL7Message, anErrorQueueCleanUpLogger );
            throw new ErrorQCleanupException("MSH 4.1 and MSH 4.2 in the message are empty");
        }
        
        // get string encoded using pipe parser.
        PipeParser hapiParser = new PipeParser();
        hapiParser.setValidationContext(new ValidationContextImpl ());
        // Returns HAPI's encoding of the edited message, not the input string, even when no branch
        // changed a field.
        modifiedHl7Msg = hapiParser.encode( anHL7Message );

        if ( logger.isDebugEnabled() ) {
            logger.debug( "modifyHL7Msg(Message msg, Terser terser): End." );
        }
        
        return modifiedHl7Msg;
    }
    
    /**
     * Never fails on encoding: if the message cannot be encoded, the error text is logged instead,
     * so the caller's own ErrorQCleanupException is the one that surfaces.
     */
    private void tryToLogMessage( Message aMessage, ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger )
    {
        String logMessage;
        try {
            PipeParser hapiParser = new PipeParser();
            hapiParser.setValidationContext( new ValidationContextImpl());
            logMessage = hapiParser.encode( aMessage );
        } catch( Exception e ) {
            logMessage = "Exception trying to log parse message in order to log it: " + e.getMessage();
        }
        anErrorQueueCleanUpLogger.logCdsExceptionDetail( logMessage );
    }

    private EntityIdentifier getRecordIdentifier( Message aMessage, String anHL7Segment )
    throws HL7Exception
    {
        if ( logger.isDebugEnabled() )
            logger.debug( "getRecordIdentifier( Message message, String hl7Segment ): Begin." );

        // Returned even when nothing matches. A message that is not ORU_R01, RDS_O13 or RDE_O11,
        // or an ORU_R01 whose segment path is neither "/ORC-3" nor "/OBR-3", gets an identifier
        // with no fields set.
        EntityIdentifier recordIdentifier = new EntityIdentifier();
        EI ei = null;
        
        if ( aMessage instanceof ORU_R01 )
        {
            ORU_R01 oru_r01 = (ORU_R01)aMessage;
            
            if ( anHL7Segment.equalsIgnoreCase( "/ORC-3" ))
                ei = oru_r01.getPATIENT_RESULT().getORDER_OBSERVATION().getORC().getFillerOrderNumber();
            else if ( anHL7Segment.equalsIgnoreCase( "/OBR-3" ) )
                ei = oru_r01.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getFillerOrderNumber();
        }
        else if (aMessage instanceof RDS_O13) {
            RDS_O13 rds13 = (RDS_O13) aMessage;
            // For RDS_O13 and RDE_O11 the segment argument is ignored and ORC-3 of the first order
            // is always used.
            ei = rds13.getORDER().getORC().getFillerOrderNumber();
            
        }
        else if (aMessage instanceof RDE_O11) {
            RDE_O11 rdeO11 = (RDE_O11) aMessage;
            ei = rdeO11.getORDER().getORC().getFillerOrderNumber();
        }
        if (null != ei ) {
            // Each EI component that is null becomes an empty string rather than being left unset.
            recordIdentifier.setIdentity( ei.getEntityIdentifier() != null ? ei.getEntityIdentifier().toString() : "" );
            recordIdentifier.setNamespaceId( ei.getNamespaceID() != null ? ei.getNamespaceID().toString() : "" );
            recordIdentifier.setUniversalId( ei.getUniversalID() != null ? ei.getUniversalID().toString() : "" );
            recordIdentifier.setUniversalIdType( ei.getUniversalIDType() != null ? ei.getUniversalIDType().toString() : "" );
        }
        
        if ( logger.isDebugEnabled() )
        {
            logger.debug( "getRecordIdentifier( Message message, String hl7Segment ): End." );
        }

        return recordIdentifier;
    }
    
    /**
     * @param aSendingApplicationToErrorQHandlerInfoMap Map<String,ErrorQHandlerInformation>
     */
    public void setSendingApplicationToErrorQHandlerInfoMap( Map<String,ErrorQHandlerInformation> aSendingApplicationToErrorQHandlerInfoMap )
    {
        this.sendingApplicationToErrorQHandlerInfoMap = aSendingApplicationToErrorQHandlerInfoMap;
    }

    /**
     * @param aList List<String> object for a sending application
     */
    public void setKnownRejectableSendingAppList( List<String> aList )
    {
        this.knownRejectableSendingAppList = aList;
    }

    /**
     * @param aFacilityIdMap Map<String,String> instance
     */
    public void setFacilityIdMap( Map<String,String> aFacilityIdMap )
    {
        this.facilityIdMap = aFacilityIdMap;
    }
   
    /**
     * This method will get the key from the map having value of the parameter passed
     * 
     * @param aMap Map<?, ?> instance
     * @param aValue String value to look up
     * @return Object key value
     */
    public static Object getKeyFromValue(Map<?,?> aMap, String aValue) {
        // Scans every key and keeps the last match in the map's iteration order, returning null
        // when nothing matches. Each value must be non-null, since equals is called on it.
        Object keyVal = null;
        for (Object o : aMap.keySet()) {
          if (aMap.get(o).equals(aValue))
          { keyVal = o;
          }
        }
        return keyVal;
    }
    
    /**
     * @param aMap Map<String,String> instance
     */
    public void setMessageValidAgeMap( Map<String,String> aMap )
    {
        this.messageValidAgeMap = aMap;
    }

    /**
     * @param aBeanFactory BeanFactory instance
     * @throws BeansException A BeansException exception
     */
    public void setBeanFactory( BeanFactory aBeanFactory ) throws BeansException
    {
        // Called by Spring because the class implements BeanFactoryAware; parseMessage needs it
        // only on the out-of-date path.
        beanFactory = aBeanFactory;
    }
    
    /*
     * returns true if message is out-of-date, i.e. older than the number of days configured
     * for the sending application in messageValidAgeMap.
     */
    private boolean isMessageOutOfDate( String aStringMessageDatetime, String aFormat, String aSendingApp )
    {
        // False unless an age is configured and the message is older than it. With "30" configured
        // for the sending application, the message datetime is compared against 30 days. A
        // non-numeric entry such as "30d" is logged as an error and treated as not out of date, so
        // the message is forwarded. Only NumberFormatException is caught here.
        boolean returnValue = false;
        try {
            String ageMsgValid = messageValidAgeMap.get( aSendingApp );
            if ( null != ageMsgValid && ageMsgValid.length() > 0 )
            {
                long anAgeInDays = Long.parseLong( ageMsgValid );
                returnValue = MessageDatetimeUtil.isMessageOutOfDate( aStringMessageDatetime,  aFormat, anAgeInDays );
                
                if ( logger.isDebugEnabled() ) {
                    logger.debug( "Message datetime: " + aStringMessageDatetime +
                            ", ageInDays: " + anAgeInDays + ", message out of date? : " + returnValue );
                }
            }
        } catch ( NumberFormatException e ) {
            logger.error( " isMessageOutOfDate(): " + e.getMessage() );
        }
        
        return returnValue;
    }
}
