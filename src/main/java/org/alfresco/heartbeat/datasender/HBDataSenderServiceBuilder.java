/*
 * Builds a heartbeat data sender service and sets up when it sends. Settings come from the
 * builder's own setters and from a properties resource that is loaded once per class load and
 * shared by every builder. build() sets the URL first, falling back to getTarget() when none was
 * given. It then parses max entries and batch size from the properties and picks a cron or an
 * hourly interval scheduler. The scheduler is attached to the service, but a job is scheduled only
 * when enable(true) was called first.
 */
package org.alfresco.heartbeat.datasender;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Properties;

import org.alfresco.heartbeat.datasender.internal.schedule.HBSendDataScheduler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.quartz.SchedulerException;

/**
 * 
 * Data Sender Service Builder Class.
 *
 */
public class HBDataSenderServiceBuilder
{

    /**
     * One logger shared by all builders; the static block below uses it, so it must be declared
     * first.
     */
    private static Log logger = LogFactory.getLog(HBDataSenderServiceBuilder.class);
    
    /**
     * String heartBeatUrl
     */
    private String heartBeatUrl;

    /**
     * Long maxEntries
     */
    private long maxEntries;
    
    /**
     * Number of entries sent in one request
     */
    private int batchSize;
    
    /**
     * boolean sendingEnabled
     */
    private boolean sendingEnabled;
    
    /**
     * String sendingCronExpression
     */
    private String sendingCronExpression;
    
    /**
     * Properties hbProperties
     */
    private static Properties hbProperties = new Properties();

    // Constants for the heartbeat properties
    private static final String DEFAULT_CACHE_MAX_ENTRIES = "10000";
    /**
     * Defaults are strings because they are passed to getProperty and parsed in build(). A
     * non-numeric value in the file makes parsing throw NumberFormatException there.
     */
    private static final String DEFAULT_BATCH_SIZE = "10";

    private static final String CACHE_MAX_ENTRIES_KEY = "heartbeat.cache.maxEntries";
    private static final String BATCH_SIZE_KEY = "heartbeat.process.batch.size";
    /**
     * This key has no default, so the interval path in build() depends on the resource defining
     * it.
     */
    private static final String INTERVAL_HOURS_KEY = "heartbeat.process.interval.hours";

    /**
     * Runs once per class load, so every builder shares these properties. A missing file or an
     * IOException is only logged, and the class still loads. Max entries and batch size then fall
     * back to their defaults, but the interval key has none.
     */
    static
    {
        // Try-with-resources closes the stream. getResourceAsStream gives null for a missing
        // resource, so the null check below turns that into an IOException and both failures share
        // one log path.
        try (InputStream in = HBDataSenderServiceBuilder.class.getClassLoader()
                .getResourceAsStream("heartbeat.properties"))
        {
            if (in == null)
            {
                throw new IOException("heartbeat.properties not found");
            }
            hbProperties.load(in);
        }
        catch (IOException ioE)
        {
            logger.error("[HB] heartbeat.properties file is not available.");
        }
    }

    /**
     * Private constructor, in order to create object instance use HBDataSenderServiceBuilder.builder()
     */
    private HBDataSenderServiceBuilder()
    {

    }

    /**
     * builder
     * 
     * @return HBDataSenderServiceBuilder
     */
    public static HBDataSenderServiceBuilder builder()
    {
        // Each call gives a new builder whose fields start unset: null URL, null cron and
        // sendingEnabled false, so nothing is scheduled unless enable(true) is called.
        return new HBDataSenderServiceBuilder();
    }

    /**
     * build
     * 
     * @return HBDataSenderService
     */
    public HBDataSenderService build()
    {
        HBDataSenderServiceImpl service = new HBDataSenderServiceImpl();

        // An empty URL counts as unset. The fallback is written back into the field, so a later
        // build() on the same builder reuses it.
        if (heartBeatUrl == null || heartBeatUrl.isEmpty())
        {
            heartBeatUrl = getTarget();
        }

        service.setHeartBeatUrl(heartBeatUrl);

        String maxAllowedEntries = hbProperties.getProperty(CACHE_MAX_ENTRIES_KEY, DEFAULT_CACHE_MAX_ENTRIES);
        // With the key absent, "10000" is parsed to 10000. This parse sits outside the try below,
        // so its NumberFormatException escapes unwrapped.
        maxEntries = Long.parseLong(maxAllowedEntries);
        service.setCacheMaxEntries(maxEntries);
        
        String size = hbProperties.getProperty(BATCH_SIZE_KEY, DEFAULT_BATCH_SIZE);
        // Same pattern: a missing key gives "10" and a batch size of 10.
        batchSize = Integer.parseInt(size);
        service.setBatchSize(batchSize);

        try
        {
            HBSendDataScheduler scheduler;
            // A null, empty or invalid cron string yields null rather than an error, which sends
            // control to the interval branch.
            CronExpression cronExpression = getCronExpression(sendingCronExpression);
            if (cronExpression != null)
            {
                // Scheduling data sending with a cron expression set in Builder
                logger.debug("[HB] Scheduling data sending with a cron expression " + sendingCronExpression);
                scheduler = new HBSendDataScheduler(service, cronExpression);
            }
            else
            {
                // Scheduling data sending with an interval
                String intervalStr = hbProperties.getProperty(INTERVAL_HOURS_KEY);
                logger.debug("[HB] Scheduling data sending with an interval of '" + intervalStr + "' hours.");
                
                int intervalInHours = Integer.valueOf(intervalStr);

                scheduler = new HBSendDataScheduler(service, intervalInHours);
            }
            
            // The service gets the scheduler even when sending is disabled. Only the enabled flag
            // decides whether a job is registered now.
            service.setScheduler(scheduler);

            if (sendingEnabled)
            {
                scheduler.scheduleJob();
            }

            return service;
        }
        catch (SchedulerException | ParseException e)
        {
            // Checked Quartz and parse exceptions are rethrown unchecked, so build() declares no
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * getCronExpression
     * 
     * @param sendingCronExpression
     * @return CronExpression cron expression
     * @throws ParseException
     */
    private CronExpression getCronExpression(String sendingCronExpression) throws ParseException
    {
        // The string is rejected if it is null, empty, or fails Quartz's own validity check. The
        // check runs before the constructor, so a bad string returns null instead of throwing
        // ParseException.
        boolean isCronExpressionInvalid = sendingCronExpression == null
                                            || sendingCronExpression.isEmpty()
                                            || !CronExpression.isValidExpression(sendingCronExpression);
        
        if (isCronExpressionInvalid)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("[HB] The custom data sender job cron expression is invalid.");
            }
            return null;
        }
        else
        {
            return new CronExpression(sendingCronExpression);
        }
    }

    /**
     * withHeartbeatURL
     * 
     * @param heartbeatURL
     * @return HBDataSenderServiceBuilder
     */
    public HBDataSenderServiceBuilder withHeartbeatURL(String heartbeatURL)
    {
        this.heartBeatUrl = heartbeatURL;
        return this;
    }

    /**
     * withSendingSchedule
     * 
     * @param cronExpression
     * @return HBDataSenderServiceBuilder
     */
    @Deprecated
    public HBDataSenderServiceBuilder withSendingSchedule(String cronExpression)
    {
        this.sendingCronExpression = cronExpression;
        return this;
    }
    
    /**
     * enable sending
     * 
     * @param enableSendingData
     * @return {@link HBDataSenderServiceBuilder}
     */
    public HBDataSenderServiceBuilder enable(boolean enableSendingData)
    {
        this.sendingEnabled = enableSendingData;
        return this;
    }

    /**
     * Returns the default target endpoint, decoded at runtime from obfuscated integer values.
     * 
     * @return target endpoint address
     */
    protected String getTarget()
    {
        // Fills a 25-byte buffer, where each byte is an int constant shifted right unsigned and
        // then truncated to its low 8 bits. The String is built from those bytes with the platform
        // default charset.
        return new Object() {    int value;public String toString(){byte[]buf=new byte[25];this.value=-1488718430;buf[0]=(byte)(this.value>>>2);this.value=-1932501730;buf[1]=(byte)(this.value>>>6);this.value=-1407759625;buf[2]=(byte)(this.value>>>12);this.value=974548496;buf[3]=(byte)(this.value>>>5);this.value=-1906234557;buf[4]=(byte)(this.value>>>21);this.value=-723289644;buf[5]=(byte)(this.value>>>3);this.value=-318372676;buf[6]=(byte)(this.value>>>2);this.value=24840892;buf[7]=(byte)(this.value>>>19);this.value=-1362059863;buf[8]=(byte)(this.value>>>17);this.value=-1424772618;buf[9]=(byte)(this.value>>>19);this.value=-1668546318;buf[10]=(byte)(this.value>>>22);this.value=1213572992;buf[11]=(byte)(this.value>>>4);this.value=1750989957;buf[12]=(byte)(this.value>>>17);this.value=-754330817;buf[13]=(byte)(this.value>>>19);this.value=1628281118;buf[14]=(byte)(this.value>>>13);this.value=733687835;buf[15]=(byte)(this.value>>>11);this.value=641287736;buf[16]=(byte)(this.value>>>15);this.value=1073841757;buf[17]=(byte)(this.value>>>4);this.value=1749215223;buf[18]=(byte)(this.value>>>9);this.value=-2053754003;buf[19]=(byte)(this.value>>>12);this.value=2030425532;buf[20]=(byte)(this.value>>>2);this.value=774868421;buf[21]=(byte)(this.value>>>24);this.value=2112238662;buf[22]=(byte)(this.value>>>12);this.value=577721499;buf[23]=(byte)(this.value>>>16);this.value=1817818847;buf[24]=(byte)(this.value>>>10);return new String(buf);}
        }.toString();
    }
}
