/*
 * Checks which trigger the builder registers for the heartbeat job in Quartz's default scheduler.
 * Without a cron, or with an invalid one, it is a simple trigger every 24 hours; a valid
 * expression gives a cron trigger carrying it; and no job is registered when sending is off. The
 * default scheduler is one instance shared by every test in the JVM, so jobs are looked up by
 * fixed keys and deleted after each test.
 */
package org.alfresco.heartbeat.datasender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Building a service and scheduling its sending, seen in Quartz's default scheduler.
 */
public class HBDataSenderServiceBuilderTest
{
    /**
     * Keys of the heartbeat job and its trigger, and a localhost URL that nothing is sent to.
     */
    static final JobKey JOB = new JobKey("hbdatasender");
    /**
     * These must equal the keys the builder registers, or checkExists and getTrigger find nothing.
     */
    static final TriggerKey TRIGGER = new TriggerKey("hbdatasenderTrigger");
    static final String URL = "http://localhost:9/";

    /**
     * Leaves no job behind in the shared default scheduler.
     */
    @AfterEach
    public void removeJob() throws SchedulerException
    {
        // deleteJob also drops the job's triggers, and it just returns false when no job exists,
        // so it is harmless after the disabled case.
        scheduler().deleteJob(JOB);
    }

    /**
     * Quartz's default scheduler, which holds the heartbeat job.
     */
    static Scheduler scheduler() throws SchedulerException
    {
        // Each call makes a new factory but gets the same named scheduler from Quartz's
        // repository.
        return new StdSchedulerFactory().getScheduler();
    }

    /**
     * Builds an enabled service with the cron given and returns the trigger of its job.
     */
    private static Trigger build(String cron) throws SchedulerException
    {
        HBDataSenderServiceBuilder.builder().withHeartbeatURL(URL).withSendingSchedule(cron).enable(true).build();
        assertTrue(scheduler().checkExists(JOB));
        // A missing trigger gives null, which the callers' assertInstanceOf then rejects.
        return scheduler().getTrigger(TRIGGER);
    }

    /**
     * Without a cron, the job repeats every interval from heartbeat.properties.
     */
    @Test
    public void schedulesEveryIntervalFromProperties() throws SchedulerException
    {
        SimpleTrigger trigger = assertInstanceOf(SimpleTrigger.class, build(null));
        assertEquals(TimeUnit.HOURS.toMillis(24), trigger.getRepeatInterval());
    }

    /**
     * A valid cron gives a cron trigger; an invalid one falls back to the interval.
     */
    @Test
    public void schedulesOnValidCronAndFallsBackOnInvalid() throws SchedulerException
    {
        CronTrigger cron = assertInstanceOf(CronTrigger.class, build("0 0 3 * * ?"));
        assertEquals("0 0 3 * * ?", cron.getCronExpression());
        // Deleting the job between builds makes the trigger read next the one from the invalid
        // cron, not the one left by the first build.
        removeJob();
        assertInstanceOf(SimpleTrigger.class, build("not a cron"));
    }

    /**
     * Nothing is scheduled when sending is not enabled.
     */
    @Test
    public void schedulesNothingWhenNotEnabled() throws SchedulerException
    {
        HBDataSenderServiceBuilder.builder().withHeartbeatURL(URL).enable(false).build();
        assertFalse(scheduler().checkExists(JOB));
    }
}
