package org.alfresco.heartbeat.datasender;

/**
 * 
 * Data Sender Service, built by {@link HBDataSenderServiceBuilder}.
 *
 */
public interface HBDataSenderService
{
    /**
     * Hands the service one heartbeat entry, a JSON document. It is cached, not sent at once.
     * 
     * @param data the heartbeat entry
     */
    void sendData(String data);

    /**
     * Sends the cached entries now. The scheduled job calls it.
     */
    void sendCachedData();

    /**
     * Turns the scheduled sending on or off after build.
     * 
     * @param enable true to schedule the sending job, false to stop it
     */
    void enable(boolean enable);
}
