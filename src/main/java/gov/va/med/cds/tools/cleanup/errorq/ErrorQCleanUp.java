package gov.va.med.cds.tools.cleanup.errorq;

import gov.va.med.cds.properties.PropertiesUtil;
import gov.va.med.cds.util.DateTimeUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs the clean-up on its own thread for a fixed number of minutes, then shuts the listener
 * container down. Also serves the management operations.
 */
public class ErrorQCleanUp extends Thread implements ErrorQCleanUpMBeanInterface 
{
	private static Log logger = LogFactory.getLog(ErrorQCleanUp.class);
	
	private static ApplicationContext applicationContext;
	private ErrorQueueDefaultMessageListenerContainer listenerContainer = null;
	private static ErrorQCleanUp instance = null;
	
	//Inject by spring
	private ErrorQueueCleanUpLogger errorQueueCleanUpLogger;

	private String configFilename = null;		// used for ErrorQueueCleanUp log entry
	private long logId = 0;						// used for ErrorQueueCleanUp log entry
	
	private AtomicCounter messageCounter;
	
	public static final String DEFAULT_JMS_TIMESTAMP_END = "default.jms.timestamp.end";			// system property name holding the time this run started
	public static final int MILLISECOND_PER_MINUTE = 60000;
	
	public enum RuntimeState
	{
		INITIALIZING,
		RUNNING,
		SHUTDOWN,
		TERMINATED;
	}
	
	private RuntimeState runtimeState = RuntimeState.INITIALIZING;
	/**
	 * Default run length in minutes, replaced in setup by errorq.cleanup.run.duration. With 35,
	 * the thread sleeps 2,100,000 ms and setup waits at most 37 minutes for it.
	 */
	private static int errorQRunDurationMins = 35;
	
	public static void main(String[] anArgs) 
	{
		logger.info("ErrorQCleanup main() is starting at (in milli:) '" + System.currentTimeMillis() + "'");
		
		// Taken before setup runs, so the time later recorded as the last old-message run is when
		// this run started, not when it ended.
		String currentZonedDatetimeDate = DateTimeUtil.getCurrentZonedDateTime("yyyyMMddHHmmssZ");
		System.setProperty(DEFAULT_JMS_TIMESTAMP_END, currentZonedDatetimeDate);
		
		// Decided before setup, so the system property is already set when the Spring context is
		// created.
		boolean processOldMessage = isTimeToProcessOldMessage();
		
		if (processOldMessage) {
			System.setProperty("is.time.to.process.old.message", "Y");
			logger.info("ErrorQCleanup will start processing old messages ....");
		} else {
			logger.info("ErrorQCleanup will start processing new messages ....");
		}
		
		// The first argument is used only if it ends in "xml", in any case. Otherwise the
		// classpath default is loaded.
		if (anArgs != null && anArgs.length > 0 && anArgs[0].matches(".*[xX][mM][lL]$")) 
		{
			setup(anArgs[0]);
		} 
		else 
		{
			setup("classpath:gov/va/med/cds/tools/cleanup/errorq/errorQCleanUpContext.xml");
		}
		
		// setup returns normally even after logging a failure, so the time is recorded in that
		// case too.
		if (processOldMessage) {
			updateLastOldMessageProcessTime();
		}
		
		logger.info("ErrorQCleanup main() finished.");
	}
	
	/**
	 * True when no time has been recorded yet. The frequency is in days. A missing or non-numeric
	 * property falls back to 7, since parseLong also throws NumberFormatException on null.
	 */
	public static boolean isTimeToProcessOldMessage() {
		String strLastOldMessageProcessTime = getLastOldMessageProcessTime();				
		if (strLastOldMessageProcessTime == null) return true;
		
		long frequency = 0;
		try {
			frequency = Long.parseLong(System.getProperty("jms.old.message.process.frequency"));
		} catch(NumberFormatException nfe) {
			logger.error("Process old messages frequency (days): " + System.getProperty("jms.old.message.process.frequency") + " couldn't be parsed as integer");
			logger.error("Parse process old message frequency: " + nfe.getMessage());
			frequency = 7;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Process old messages frequency (days): " + System.getProperty("jms.old.message.process.frequency"));
		}
		return MessageDatetimeUtil.isMessageOutOfDate(strLastOldMessageProcessTime, "yyyyMMddHHmmssZ", frequency); 
	}
	
	/**
	 * Reads last_process_time.properties from the working directory. Returns null when the file is
	 * absent, as on a first run, or cannot be read.
	 */
	public static String getLastOldMessageProcessTime() {
		FileInputStream fis = null;
		Properties props = null;
		String strLastProcessTime = null;
		
		try {
			props = new Properties();
	     	fis = new FileInputStream("last_process_time.properties");
	  
			if (fis != null) {
				props.load(fis);
				strLastProcessTime = props.getProperty("jms.old.message.last.process.time");
				
				if (logger.isInfoEnabled()) {
					logger.info("property - jms.old.message.last.process.time=" + strLastProcessTime);
				}
			}
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
			logger.error("It's ok if this is the first time run this application after deployment. Will create a new later. ");
		} catch (IOException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return strLastProcessTime;
	}
	
	/**
	 * Overwrites the file with this single property. main sets DEFAULT_JMS_TIMESTAMP_END first,
	 * because Properties rejects a null value.
	 */
	public static void updateLastOldMessageProcessTime() {
		Properties props = null;
	    FileOutputStream fos = null;
	      
	    try {
	    	props = new Properties();
	    	
	    	String strLastProcessTime = System.getProperty(DEFAULT_JMS_TIMESTAMP_END);
	    	
	    	props.setProperty("jms.old.message.last.process.time", strLastProcessTime);
	    	
	        fos = new FileOutputStream("last_process_time.properties");
	        
	        props.store(fos, "Last old messages were processed time");
	       
	        if (logger.isInfoEnabled()) {
	        	logger.info("Updated last old messages processed time to: " + strLastProcessTime);
	        }
	    } catch (FileNotFoundException e) {
			logger.error(e.getMessage());
	        e.printStackTrace();
	    } catch (IOException ex) {
	    	logger.error(ex.getMessage());
	        ex.printStackTrace();
	    } finally {
	    	if (fos != null) {
		    	try {
		            fos.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
	    	}
		}
	}
	
	/*
	 * Load the Spring context and run the clean-up thread until it ends or the run duration elapses.
	 */
	protected static void setup(String aConfigurationFile)
	{
		// This is parsed outside the try, so a non-numeric value throws out of setup and main.
		String errorQRunDuration = System.getProperty("errorq.cleanup.run.duration");
		
		if (null != errorQRunDuration && !errorQRunDuration.isEmpty())
		{
			errorQRunDurationMins = Integer.parseInt(errorQRunDuration);
		}
		
		try
		{
			if (logger.isInfoEnabled())
			{
				logger.info("setup( String cfg ): Starting up ErrorQ CleanUp application with config: " + aConfigurationFile);
			}
			
			// System run properties are loaded before the Spring context is created.
			byte []initializationVector = getInitializationVector();
			configureLoggingAndProperties(System.getProperty("log4j.configurationFile"), initializationVector);
			
			// load spring-based configuration
			applicationContext = new ClassPathXmlApplicationContext(aConfigurationFile);
			instance = (ErrorQCleanUp) applicationContext.getBean("errorQCleanUp");
			instance.configFilename = aConfigurationFile;		// defer creating the ErrorqCleanUp log entry until
																// the ErrorQ starts.
			instance.start();
			
			// wait for the clean-up thread, at most the run duration plus two minutes
			instance.join((errorQRunDurationMins + 2) * MILLISECOND_PER_MINUTE);	
		}
		catch (InterruptedException e)
		{
			logger.error("setup( String cfg ) join interrupted", e);
			return;
		}
		catch (Exception e)
		{
			logger.error("setup( String cfg )", e);
			return;
		}
		finally
		{
			// References are cleared once setup ends and the clean-up thread has ended, after which
			// getCurrentConsumerCount reports 0.
			if (instance != null && !instance.isAlive())
			{
				instance.listenerContainer = null;
				instance = null;
			}
		}
	}
	
	/**
	 * The property is used only when it is exactly 16 characters long, counted in characters.
	 * getBytes uses the platform default charset. Any other value gives a 16-byte array of zeros.
	 */
	private static byte[] getInitializationVector()
	{
		String iv = System.getProperty("errorq.initialization.vector.string");
		byte[] initializationVector = null;
		
		if (null != iv && 16 == iv.length())
		{
			initializationVector = iv.getBytes();
			
			if (logger.isDebugEnabled())
			{
				logger.debug("Initialization Vector: '" + iv + "', size: " + iv.length());
			}
		}
		else
		{
			initializationVector = new byte[16];
			
			if (logger.isDebugEnabled())
			{
				logger.debug("Initialization Vector is null");
			}
		}
		
		return initializationVector;
	}
	

	/*
	 * Stage manager, processing stages in sequence, managing an enum to keep track of stages.
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run()
	{
		// Each stage sets the next state: INITIALIZING, RUNNING, SHUTDOWN, TERMINATED. The loop
		// ends once TERMINATED is set.
		while (runtimeState != RuntimeState.TERMINATED)
		{
			switch (runtimeState)
			{
				case INITIALIZING:
					executeInitStage();
					break;

				case RUNNING:
					executeRunningStage();
					break;

				case SHUTDOWN:
					if (logger.isInfoEnabled())
					{
						logger.info("run(): ErrorQ listenerContainer attempting to shutdown gracefully.");
					}
					
					executeShutdownStage();
					break;
					
				case TERMINATED:
					if (logger.isInfoEnabled())
					{
						logger.info("ErrorQCleanUp has been terminated");
					}
					break;
					
				default:
					break;
			}
		}
		
		if (logger.isInfoEnabled())
        {
            logger.info("run(): End.");
        }
	}
	
	
	private void executeInitStage()
	{
		runtimeState = RuntimeState.RUNNING;
	}
	
	
	private void executeRunningStage()
	{
		// The log id stays 0 when no clean-up logger is injected.
		logId = logProcessStart(configFilename);		// Log Errorq CleanUp start
		
		// Activate the listener container started in Spring
		instance.listenerContainer.start();
		
		try
		{
			// An interrupt from shutdown() ends the sleep early, and the run still moves on to
			// SHUTDOWN.
			Thread.sleep(errorQRunDurationMins * MILLISECOND_PER_MINUTE);
		}
		catch (InterruptedException e)			// handle the sleeping thread interrupted exception
		{
			e.printStackTrace();
		}
		
		runtimeState = RuntimeState.SHUTDOWN;
	}


	private void executeShutdownStage()
	{
		// Set first so that the loop in run ends after this stage.
		runtimeState = RuntimeState.TERMINATED;
		
		instance.listenerContainer.shutdown();
		
		logProcessFinish(logId);								// Log Errorq CleanUp finish
	}
	
	
	/*
	 * Load the system run properties using the given initialization vector; the log file path is not used.
	 */
	protected static void configureLoggingAndProperties(String aLogfilePath, byte[] anInitializationVector) throws FactoryConfigurationError, IOException
	{
		// A failure ends setup before the Spring context is loaded.
		try
		{
			new PropertiesUtil().loadSystemRunProperties(anInitializationVector, true);
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	
	/**
	 * If a clean-up logger is set, logs the process start via the ErrorQueueCleanUpLogger.
	 * 
	 * @param aConfigFilename Spring Configuration filename (String)
	 * @return long, log Id for this process
	 * @see gov.va.med.cds.tools.cleanup.errorq.ErrorQueueCleanUpLogger
	 */
	private long logProcessStart(String aConfigFilename )
	{
		long logId = 0;
		
		if( errorQueueCleanUpLogger != null )
		{
			logId = errorQueueCleanUpLogger.logProcessStart( aConfigFilename );
		}
		
		return logId;
	}


	/**
	 * If a clean-up logger is set, logs the process finish together with the message count.
	 * 
	 * @param aLogId ID of the log entry started
	 * @see gov.va.med.cds.tools.cleanup.errorq.ErrorQueueCleanUpLogger 
	 */
	private void logProcessFinish(long aLogId)
	{
		if( errorQueueCleanUpLogger != null )
		{
			// A messageCounter must be injected whenever a clean-up logger is.
			errorQueueCleanUpLogger.logProcessFinish( aLogId, messageCounter.getCount() );
		}		
	}

	
	/* 
	 * @see gov.va.med.cds.tools.cleanup.errorq.ErrorQCleanUpMBeanInterface#shutdown()
	 */
	@Override
	public void shutdown() 
	{
		// Stopping the container and then interrupting the thread cuts the sleep short. The
		// shutdown stage then calls shutdown on the container again.
		instance.listenerContainer.shutdown();
		instance.interrupt();
	}


	/* 
	 * @see gov.va.med.cds.tools.cleanup.errorq.ErrorQCleanUpMBeanInterface#isRunning()
	 */
	@Override
	public boolean isRunning() 
	{
		return instance.listenerContainer.isRunning();
	}

	
	@Override
	public String getStatus()
	{
		return "ErrorQCleanUp state is " + runtimeState;
	}

	
	@Override
	public int getCurrentConsumerCount()
	{
		int activeConsumerCount = 0;
		
		// instance is null before setup assigns it and after setup finishes with the run ended.
		if( null != instance )
		{
			activeConsumerCount = instance.listenerContainer.getActiveConsumerCount();		
		}
		
		return activeConsumerCount;
	}


	/**
	 * @param aListenerContainer the listenerContainer to set
	 */
	public void setListenerContainer(ErrorQueueDefaultMessageListenerContainer aListenerContainer)
	{
		this.listenerContainer = aListenerContainer;
	}

	/**
	 * @param aErrorQueueCleanUpLogger the ErrorQueueCleanUpLogger to set
	 */
	public void setErrorQueueCleanUpLogger(ErrorQueueCleanUpLogger aErrorQueueCleanUpLogger)
	{
		errorQueueCleanUpLogger = aErrorQueueCleanUpLogger;
	}

	
	/**
	 * @param aMessageCounter the messageCounter to set
	 */
	public void setMessageCounter(AtomicCounter aMessageCounter)
	{
		messageCounter = aMessageCounter;
	}
}
