package gov.va.med.cds.tools.cleanup.errorq;

/**
 * Management view of ErrorQCleanUp. shutdown ends the timed run early by interrupting the clean-up
 * thread.
 */
public interface ErrorQCleanUpMBeanInterface 
{
	/**
	 * Shutdown subscription to ErrorQ and other services as gracefully as possible.
	 */
	void shutdown();
	
	
	/**
	 * Determine if the ErrorQ listener container is running.
	 * 
	 * @return boolean; true if running; false otherwise.
	 */
	boolean isRunning();
	
	
	
	/**
	 * Returns the current status of the ErrorQCleanUp.
	 * 
	 * @return String
	 */
	String getStatus();
	
	
	/**
	 * Returns the number of active consumers for the underlying ErrorQ.
	 * 
	 * @return int
	 */
	int getCurrentConsumerCount();
}
