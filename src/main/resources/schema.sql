-- Tables of the error queue clean-up: the LOGGER schema it writes, and the HDR tables that the
-- duplicate check reads (one per application in errorQCleanUpContext.xml that names one).
SET DATABASE SQL SYNTAX ORA TRUE;
SET DATABASE SQL CONCAT NULLS FALSE;

CREATE SCHEMA LOGGER AUTHORIZATION DBA;
CREATE SCHEMA HDR AUTHORIZATION DBA;

CREATE SEQUENCE seq_errorq_process_log_id START WITH 1;
CREATE SEQUENCE seq_eq_process_run_log_id START WITH 1;

-- one row a message
CREATE TABLE LOGGER.cds_errorq_process_log (
  errorq_process_log_id       NUMBER(19) PRIMARY KEY,
  message_type                VARCHAR2(4000),
  message_style               VARCHAR2(4000),
  first_process_date          DATE,
  last_process_date           DATE,
  success                     CHAR(1),
  num_times_processed         NUMBER(10),
  decoded                     CHAR(1),
  duplicate                   CHAR(1),
  queued_for_reprocess        CHAR(1),
  exception_type              VARCHAR2(4000),
  eq_process_exception_detail VARCHAR2(4000),
  cds_exception_detail        VARCHAR2(4000),
  facility_id                 VARCHAR2(100),
  facility_name               VARCHAR2(200),
  domain_name                 VARCHAR2(4000),
  request_id                  VARCHAR2(100),
  sending_app                 VARCHAR2(100),
  message_date_time           VARCHAR2(40),
  UNIQUE (request_id, sending_app, message_date_time)
);

-- one row a run
CREATE TABLE LOGGER.cds_eq_process_run_log (
  eq_process_run_log_id NUMBER(19) PRIMARY KEY,
  config_file           VARCHAR2(1000),
  start_date            DATE,
  finish_date           DATE,
  processed_count       NUMBER(19)
);

-- messages older than their sending application's valid age
CREATE TABLE LOGGER.cds_errorq_message_backup (
  request_id        VARCHAR2(100),
  message_type      VARCHAR2(100),
  message_date_time VARCHAR2(40),
  message_status    VARCHAR2(2),
  hl7_message       CLOB,
  backup_date       DATE
);

CREATE TABLE HDR.VITALSIGNS (
  RECORDIDENTIFIER_IDENTITY    VARCHAR2(100),
  RECORDIDENTIFIER_NAMESPACEID VARCHAR2(100),
  RECORDIDENTIFIER_UNIVERSALID VARCHAR2(100),
  RECORDIDENTIFIER_UNIVERSTYP  VARCHAR2(100),
  RECORD_UPDATE_TM             VARCHAR2(40)
);

CREATE TABLE HDR.PHARMACY_PRESCRIPTION (
  RECORDIDENTIFIER_IDENTITY    VARCHAR2(100),
  RECORDIDENTIFIER_NAMESPACEID VARCHAR2(100),
  RECORDIDENTIFIER_UNIVERSALID VARCHAR2(100),
  RECORDIDENTIFIER_UNIVERSTYP  VARCHAR2(100),
  RECORD_UPDATE_TM             VARCHAR2(40)
);
