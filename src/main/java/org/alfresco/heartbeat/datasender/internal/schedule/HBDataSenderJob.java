/*
 * Lets Quartz drive sending: each firing runs sendCachedData, on a Quartz worker thread, for the
 * service stored under "service".
 */
package org.alfresco.heartbeat.datasender.internal.schedule;

import org.alfresco.heartbeat.datasender.HBDataSenderService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that sends the cached heartbeat entries of the service held in its data map under
 * "service".
 */
public class HBDataSenderJob implements Job
{
    /**
     * Sends the cached entries of the service.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        // The merged map lays trigger data over job data, so either can supply the service.
        HBDataSenderService service = (HBDataSenderService) context.getMergedJobDataMap().get("service");
        service.sendCachedData();
    }
}
