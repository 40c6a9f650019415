/*
 * Processes a clinical HL7 message unless a matching record already exists. The duplicate check
 * counts rows in the named clinical table whose record identifier fields and update time equal
 * those given; lab-table messages, and calls without a table name or identifier, skip it. A
 * duplicate returns a descriptive text and is logged without running the command. Otherwise the
 * message command runs, and any response other than SUCCESS is checked for errors. Check failures
 * and database errors surface as ErrorQCleanupException.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import gov.va.med.cds.exception.ResponseException;
import gov.va.med.cds.response.util.ResponseErrorSectionExtractor;
import gov.va.med.cds.tools.cleanup.errorq.exception.ErrorQCleanupException;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class ClinicalMessageHandler implements ErrorQMessageHandlerInterface {
    
    private static Log logger = LogFactory.getLog(ClinicalMessageHandler.class);
    
    /**
     * The placeholder is replaced by the table name on each check, and the WHERE clause is
     * appended afterwards.
     */
    private static String CLINICAL_SQL_STMT = "SELECT COUNT(*) FROM <DYNAMIC_TABLENAME>";
    private JdbcTemplate hdrJdbcTemplate;
    private MessageCommandInterface clinicalMessageCommand;
    private ResponseErrorSectionExtractor responseErrorSectionExtractor;
    
    /**
     * Handles clinical message processing.
     * 
     * Step 1: Determines if the message is a duplicate.
     * Step 2: Otherwise passes it to the MessageCommand and checks the response for errors.
     */
    @Override
    public String handleMessage( final String hl7Message
            , final String clinicalTableName
            , final EntityIdentifier entityIdentifier
            , final String messageDateTime
            , final ErrorQueueCleanUpLogger anErrorQueueCleanUpLogger) {
        
        final String methodName =  "handleMessage( String hl7Message, String clinicalTableName, EntityIdentifier entityIdentifier" 
        + ", String messageDateTime ): ";
        if ( logger.isDebugEnabled() ) {
            logger.debug( methodName + "Begin." );
        }

        String response = null;
        // The message command is skipped for duplicates; the returned text lists the identifier
        // parts and date time so the log shows what matched.
        if(isDuplicateMessage( hl7Message, clinicalTableName, entityIdentifier, messageDateTime ) ) {
            final String identifierText = 
                            " RecordIdentity: " + entityIdentifier.getIdentity()
                    + " RecordNamespaceId: " + entityIdentifier.getNamespaceId()
                    + " RecordUniversalId: " + entityIdentifier.universalId
                    + " RecordUniversalType: " + entityIdentifier.universalIdType;
            
            response = "Duplicate message -- " + identifierText 
                + " MessageDateTime: " + messageDateTime;
            anErrorQueueCleanUpLogger.logDuplicate(true);
            if (logger.isInfoEnabled()) {
                logger.info(InputValidator.validateInput(response));
            }
        } else {
            anErrorQueueCleanUpLogger.logDuplicate(false);
     
            response = clinicalMessageCommand.execute(hl7Message, true );
            
            // The comparison is case-insensitive and tolerates a null response, which is then
            // passed to the extractor.
            if (!"SUCCESS".equalsIgnoreCase(response)) {
                try {
                    responseErrorSectionExtractor.checkForErrorsInResponse(response);
                } catch (final ResponseException e) {
                    anErrorQueueCleanUpLogger.logCdsExceptionDetail(hl7Message);
                    throw new ErrorQCleanupException(e, "Error in response from CDS.  Response: " + response);
                } catch (final RuntimeException e) {
                    e.printStackTrace();
                    anErrorQueueCleanUpLogger.logCdsExceptionDetail(hl7Message);
                    throw new ErrorQCleanupException(e
                            , "Problem while checking for errors in response.  Response: " + response);
                }
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(methodName + "End." );
        }
        return response;

    }


    // Lab messages are never treated as duplicates.
    private boolean isDuplicateMessage(final String hl7Message
            , final String clinicalTableName, final EntityIdentifier entityIdentifier
            , final String messageDateTime) {

        // Without a table name or identifier no query can be built, so the message counts as new.
        if ( null != entityIdentifier && null != clinicalTableName ) {
            
            if ( clinicalTableName.equalsIgnoreCase("LAB.LAB_TEST_PRM")){
                return false;
            } else {
                
                return isDuplicateNonLabMessage(hl7Message, clinicalTableName, entityIdentifier, messageDateTime);
                
            }
            
        }

        return false;
    }
    
    // Counts rows in the clinical table with the same record identifier and update time.
    private boolean isDuplicateNonLabMessage(final String hl7Message, final String clinicalTableName
            , final EntityIdentifier entityIdentifier, final String messageDateTime) {
        
        final String methodName =  "isDuplicateNonLabMessage( String hl7Message, String clinicalTableName"
                + ", EntityIdentifier entityIdentifier, String messageDateTime ): ";
        
        if ( logger.isDebugEnabled() ) {
            logger.debug( methodName + "Begin." );
        }
        
        // Each identifier field adds either "= ?" with its value, or "IS NULL" when the field is
        // null or empty, so the parameters stay in step with the placeholders. Example: identity
        // "A1", namespaceId "", universalId "U", universalIdType null and messageDateTime "D" give
        // "RECORDIDENTIFIER_IDENTITY = ? AND RECORDIDENTIFIER_NAMESPACEID IS NULL AND
        // RECORDIDENTIFIER_UNIVERSALID = ? AND RECORDIDENTIFIER_UNIVERSTYP IS NULL AND
        // RECORD_UPDATE_TM = ?" with parameters [A1, U, D].
        final StringBuilder sqlStmt = new StringBuilder();
        final ArrayList<String> parameters = new ArrayList<String>();

        // The table name goes into the statement as text; only the field values are bound.
        sqlStmt.append(CLINICAL_SQL_STMT.replaceAll("<DYNAMIC_TABLENAME>", clinicalTableName));
        sqlStmt.append(" WHERE ");
        
        if(null != entityIdentifier.identity && !"".equals(entityIdentifier.identity)) {
            sqlStmt.append(" RECORDIDENTIFIER_IDENTITY = ?");
            parameters.add(entityIdentifier.identity);
        } else {
            sqlStmt.append(" RECORDIDENTIFIER_IDENTITY IS NULL");
        }
        if(null != entityIdentifier.namespaceId && !"".equals(entityIdentifier.namespaceId)) {
            sqlStmt.append(" AND RECORDIDENTIFIER_NAMESPACEID = ?");
            parameters.add(entityIdentifier.namespaceId);
        } else {
            sqlStmt.append(" AND RECORDIDENTIFIER_NAMESPACEID IS NULL" );
        }
        if(null != entityIdentifier.universalId && !"".equals(entityIdentifier.universalId)) {
            sqlStmt.append(" AND RECORDIDENTIFIER_UNIVERSALID = ?");
            parameters.add(entityIdentifier.universalId);
        } else {
            sqlStmt.append(" AND RECORDIDENTIFIER_UNIVERSALID IS NULL");
        }
        if(null != entityIdentifier.universalIdType && !"".equals(entityIdentifier.universalIdType)) {
            sqlStmt.append(" AND RECORDIDENTIFIER_UNIVERSTYP = ?");
            parameters.add(entityIdentifier.universalIdType);
        } else {
            sqlStmt.append(" AND RECORDIDENTIFIER_UNIVERSTYP IS NULL");
        } 
        
        // The message date time follows the same rule, so a null or empty value matches only rows
        // with no update time.
        if(null != messageDateTime && !"".equals(messageDateTime)) {
            sqlStmt.append(" AND RECORD_UPDATE_TM = ?");
            parameters.add(messageDateTime);
        } else {
            sqlStmt.append(" AND RECORD_UPDATE_TM IS NULL");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(methodName + "Duplicate check SQL - " + sqlStmt.toString() + "(" + parameters + ")");
        }
        
        int duplicateRecordCount = 0;
        try {
            // A count of 0 means the message is new; one or more matching rows make it a
            // duplicate.
            duplicateRecordCount = hdrJdbcTemplate.queryForObject(
                    sqlStmt.toString(), parameters.toArray(), Integer.class);
        } catch (DataAccessException dae) {
            logger.error("Unable to check for duplicates: " + dae.getMessage());
            throw new ErrorQCleanupException(dae);
        }
        if ( logger.isDebugEnabled() ) {
            logger.debug( methodName + "End." );
        }
        
        return duplicateRecordCount > 0;
    }
    
    public void setHdrJdbcTemplate(JdbcTemplate hdrJdbcTemplate) {
        this.hdrJdbcTemplate = hdrJdbcTemplate;
    }
    public void setClinicalMessageCommand(MessageCommandInterface clinicalMessageCommand) {
        this.clinicalMessageCommand = clinicalMessageCommand;
    }
    public void setResponseErrorSectionExtractor(ResponseErrorSectionExtractor responseErrorSectionExtractor) {
        this.responseErrorSectionExtractor = responseErrorSectionExtractor;
    }
    
}
