/*
 * Wraps a Quartz Scheduler from StdSchedulerFactory to run HBDataSenderJob, either on a cron
 * schedule or every fixed number of hours. The job gets the sender service through its data map.
 * scheduleJob registers the job and trigger once, under fixed names in the default group, with a
 * random start delay. It then starts the scheduler after 30 seconds if it is still in standby.
 * stopJob removes the trigger. Both are synchronized on the instance, so checking for the job and
 * registering it cannot interleave.
 */
package org.alfresco.heartbeat.datasender.internal.schedule;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Random;

import org.alfresco.heartbeat.datasender.HBDataSenderService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public final class HBSendDataScheduler
{
    // The logger.
    private static Log logger = LogFactory.getLog(HBSendDataScheduler.class);

    /**
     * The dataSenderService instance is used to prepare and send data.
     */
    private HBDataSenderService dataSenderService;
    
    /**
     * The scheduler instance.
     */
    private Scheduler scheduler;

    /**
     * CronExpression is used to set a schedule for sending data.
     */
    private CronExpression cronExpression;

    /**
     * Random is used to delay the start of data sending.
     */
    private Random random = new Random();

    /**
     * Schedule builder.
     */
    private ScheduleBuilder scheduleBuilder;

    private static final String JOB_NAME = "hbdatasender";
    private static final String TRIGGER_NAME = "hbdatasenderTrigger";

    /**
     * Used RANDOM_BOUND for calculating random value between 0 and RANDOM_BOUND.
     */
    private int RANDOM_BOUND = 12;
    
    
    /**
     * 
     * Constructor used for handling job schedule using Quartz's CronSchedule
     * @throws SchedulerException
     */
    @Deprecated
    public HBSendDataScheduler(HBDataSenderService service, CronExpression cronExpression)
            throws SchedulerException
    {

        StdSchedulerFactory sf = new StdSchedulerFactory();
        this.scheduler = sf.getScheduler();
        this.cronExpression = cronExpression;
        this.dataSenderService = service;
        // The random start delay in scheduleJob still applies; the cron schedule takes effect only
        // from that start time.
        this.scheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpression);
    }
    
    public HBSendDataScheduler(HBDataSenderService service, int intervalInHours)
            throws SchedulerException
    {
        StdSchedulerFactory sf = new StdSchedulerFactory();
        this.scheduler = sf.getScheduler();
        this.dataSenderService = service;
        // With intervalInHours = 24, the job fires at the delayed start time and then every 24
        // hours, with no end.
        this.scheduleBuilder = SimpleScheduleBuilder.simpleSchedule()
                .withIntervalInHours(intervalInHours).repeatForever();
    }
    
    /**
     * Schedule the job
     */
    public synchronized void scheduleJob()
    {
        try
        {
            // The job key built from JOB_NAME alone falls into the default group, so it matches
            // the key checked in isJobScheduled. Repeat calls therefore skip re-registering, which
            // Quartz would reject as a duplicate.
            if (!isJobScheduled())
            {
                
                JobDetail job = JobBuilder.newJob().withIdentity(JOB_NAME).ofType(HBDataSenderJob.class).build();
                
                // The service is handed to the job through the data map under the key "service".
                job.getJobDataMap().put("service", this.dataSenderService);
                
                Instant currentTimeInstant = new Date().toInstant();
                // delayInHours is 0 to 11 inclusive, so the first run starts 0 to 11 whole hours
                // from now. For example, delayInHours = 5 gives now plus 5 hours.
                int delayInHours = random.nextInt(RANDOM_BOUND);
                Instant startTimeInstant = currentTimeInstant.plus(Duration.ofHours(delayInHours));
                if (logger.isDebugEnabled())
                {
                    logger.debug("[HB] Data sending will be delayed by '" + delayInHours + "' hours.");
                }
                
                Trigger trigger = TriggerBuilder.newTrigger()
                        .withIdentity(TRIGGER_NAME, Scheduler.DEFAULT_GROUP)
                        .startAt(Date.from(startTimeInstant))
                        .withSchedule(this.scheduleBuilder)
                        .build();
                
                scheduler.scheduleJob(job, trigger);
            }
            // Logged on every call, including when the job already existed and nothing was added.
            logger.debug("[HB] Data sending job is scheduled.");
            if (!isRunning())
            {
                // The argument is in seconds; a running scheduler is left alone.
                scheduler.startDelayed(30);
            }
        }
        catch (SchedulerException e)
        {
            // Failures are only logged, so the caller cannot tell whether scheduling succeeded.
            logger.error("[HB] Data sending job is misconfigured.", e);
        }
    }

    /**
     * Stops the job from running
     */
    public synchronized void stopJob()
    {
        if (isJobScheduled())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("[HB] Data sending job was stopped.");
            }
            try
            {
                // Only the trigger is removed; the scheduler is not shut down or put on standby.
                scheduler.unscheduleJob(new TriggerKey(TRIGGER_NAME, Scheduler.DEFAULT_GROUP));
            }
            catch (SchedulerException e)
            {
                logger.error("[HB] Data sending job - error unscheduling.", e);
            }
        }
    }
    
    private boolean isJobScheduled()
    {
        boolean scheduled = false;
        if (scheduler != null)
        {
            try
            {
                boolean jobExists = scheduler.checkExists(new JobKey(JOB_NAME, Scheduler.DEFAULT_GROUP));
                boolean triggerExists = scheduler.checkExists(new TriggerKey(TRIGGER_NAME, Scheduler.DEFAULT_GROUP));
                // Both the job and its trigger must exist; a job left without its trigger counts
                // as not scheduled.
                scheduled = jobExists && triggerExists;
            }
            catch (SchedulerException ex)
            {
                // On error this returns false, so scheduleJob would try to register again and
                // stopJob would do nothing.
                if (logger.isDebugEnabled())
                {
                    logger.debug("[HB]", ex);
                }
            }
        }
        return scheduled;
    }
    
    private boolean isRunning()
    {
        boolean running = false;
        if (scheduler != null)
        {
            try
            {
                // A scheduler from the factory stays in standby until it is started, so a new
                // scheduler reports not running here.
                running = !scheduler.isInStandbyMode();
            }
            catch (SchedulerException ex)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("[HB]", ex);
                }
            }
        }
        return running;
    }

    /**
     * 
     * @return CronExpression the cron expression passed to the constructor, or null if an interval is used.
     */
    public CronExpression getCronExpression()
    {
        // Always null for a scheduler built with the interval constructor.
        return this.cronExpression;
    }
}
