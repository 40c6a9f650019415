/*
 * Keeps one GlobalValueObject per thread so that the logger can read the current message's
 * processing count; unset removes it before a reused thread picks up another message.
 */
package gov.va.med.cds.tools.cleanup.errorq;

public class ErrorQueueThreadLocal 
{
    public static final ThreadLocal<GlobalValueObject> userThreadLocal = new ThreadLocal<GlobalValueObject>();

    public static void set(GlobalValueObject gvo) {
        userThreadLocal.set(gvo);
    }

    public static void unset() 
    {
        userThreadLocal.remove();
    }

    public static GlobalValueObject get() 
    {
        return userThreadLocal.get();
    }
}
