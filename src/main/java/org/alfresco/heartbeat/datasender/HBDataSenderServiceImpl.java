/*
 * Keeps heartbeat entries in an in-memory queue bounded by cacheMaxEntries and posts them to
 * heartBeatUrl as JSON arrays of at most batchSize entries. sendData only appends, under the cache
 * lock. sendCachedData is serialized on this object: it copies the head of the queue, posts it
 * with the lock released so producers never wait on the network, and removes it only after a 2xx
 * answer. Fields come from the setters before use, enable forwards to the HBSendDataScheduler, and
 * the scheduled HBDataSenderJob calls sendCachedData.
 */
package org.alfresco.heartbeat.datasender;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.alfresco.heartbeat.datasender.internal.schedule.HBSendDataScheduler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Data Sender Service: caches heartbeat entries and sends them in batches by HTTP POST.
 *
 */
public class HBDataSenderServiceImpl implements HBDataSenderService
{
    private static Log logger = LogFactory.getLog(HBDataSenderServiceImpl.class);

    /**
     * String heartBeatUrl
     */
    private String heartBeatUrl;

    /**
     * Most entries the cache holds
     */
    private long cacheMaxEntries;

    /**
     * Number of entries sent in one request
     */
    private int batchSize;

    /**
     * The scheduler of the sending job
     */
    private HBSendDataScheduler scheduler;

    /**
     * Entries not sent yet, in the order given. Guarded by itself.
     */
    private final List<String> cache = new LinkedList<>();

    /**
     * setHeartBeatUrl
     * 
     * @param heartBeatUrl
     */
    public void setHeartBeatUrl(String heartBeatUrl)
    {
        this.heartBeatUrl = heartBeatUrl;
    }

    /**
     * setCacheMaxEntries
     * 
     * @param cacheMaxEntries
     */
    public void setCacheMaxEntries(long cacheMaxEntries)
    {
        // This value is checked on every sendData. Lowering it below the current size keeps the
        // cached entries but drops new ones until sending shrinks the cache.
        this.cacheMaxEntries = cacheMaxEntries;
    }

    /**
     * setBatchSize
     * 
     * @param batchSize
     */
    public void setBatchSize(int batchSize)
    {
        // This value is read on each loop pass. A value of 0 makes every batch empty, so
        // sendCachedData returns at once without sending.
        this.batchSize = batchSize;
    }

    /**
     * setScheduler
     * 
     * @param scheduler
     */
    public void setScheduler(HBSendDataScheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendData(String data)
    {
        if (data == null || data.isEmpty())
        {
            return;
        }
        synchronized (cache)
        {
            // With max 2 and "1","2" cached, "3" is dropped: the newest entry is lost, not the
            // oldest.
            if (cache.size() >= cacheMaxEntries)
            {
                logger.warn("[HB] The cache holds " + cacheMaxEntries + " entries, the entry is dropped.");
                return;
            }
            cache.add(data);
        }
    }

    /**
     * {@inheritDoc} A batch is removed from the cache only once the server accepts it; the first
     * failure ends this run and leaves the rest cached.
     */
    @Override
    public synchronized void sendCachedData()
    {
        while (true)
        {
            List<String> batch;
            synchronized (cache)
            {
                // The head is copied because subList is a live view, and appends from sendData
                // after the lock is released would invalidate it. With 3 entries and batchSize 2,
                // the batch is ["1","2"].
                batch = new ArrayList<>(cache.subList(0, Math.min(batchSize, cache.size())));
            }
            if (batch.isEmpty())
            {
                return;
            }
            try
            {
                // Entries are joined as they are, so ["1","2"] becomes the body [1,2]. Their JSON
                // is not checked.
                int status = post("[" + String.join(",", batch) + "]");
                if (status < 200 || status >= 300)
                {
                    logger.error("[HB] Data sending failed with HTTP status " + status + ".");
                    return;
                }
            }
            catch (IOException e)
            {
                logger.error("[HB] Data sending failed.", e);
                return;
            }
            synchronized (cache)
            {
                // The head still holds exactly the sent entries: only this method removes entries,
                // under this object's monitor, and sendData only appends at the tail.
                cache.subList(0, batch.size()).clear();
            }
        }
    }

    /**
     * POSTs a JSON body to the heartbeat URL.
     * 
     * @param body the JSON body
     * @return the HTTP status of the answer
     * @throws IOException
     */
    private int post(String body) throws IOException
    {
        // The URL is read per request, so setHeartBeatUrl takes effect from the next batch.
        HttpURLConnection connection = (HttpURLConnection) new URL(heartBeatUrl).openConnection();
        try
        {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // An error status such as 500 comes back as the code rather than as an exception.
            return connection.getResponseCode();
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enable(boolean enable)
    {
        if (enable)
        {
            scheduler.scheduleJob();
        }
        else
        {
            scheduler.stopJob();
        }
    }
}
