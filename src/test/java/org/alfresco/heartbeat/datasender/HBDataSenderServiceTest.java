/*
 * Drives the service against an in-process HttpServer that records each request as "METHOD body"
 * and answers the statuses a test has queued, then 200. Most tests build with scheduling off and
 * call sendCachedData themselves, so the requests can be asserted right after. The last two go
 * through Quartz's shared default scheduler, and the job is deleted after every test.
 */
package org.alfresco.heartbeat.datasender;

import static org.alfresco.heartbeat.datasender.HBDataSenderServiceBuilderTest.JOB;
import static org.alfresco.heartbeat.datasender.HBDataSenderServiceBuilderTest.scheduler;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.SchedulerException;

import com.sun.net.httpserver.HttpServer;

/**
 * Caching and sending heartbeat entries to a receiver on localhost.
 */
public class HBDataSenderServiceTest
{
    /**
     * The heartbeat receiver on localhost.
     */
    private HttpServer receiver;

    /**
     * Method and body of each request received, in order.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    /**
     * Statuses the receiver answers before it answers 200.
     */
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();

    /**
     * Starts a receiver that records each body and answers the next queued status, else 200.
     */
    @BeforeEach
    public void startReceiver() throws IOException
    {
        // Port 0 lets the system pick a free port, and url() reads the one actually bound.
        receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/hb", exchange ->
        {
            try (InputStream in = exchange.getRequestBody())
            {
                // A wrong Content-Type fails here, so the request is not recorded.
                assertEquals("application/json", exchange.getRequestHeaders().getFirst("Content-Type"));
                // The handler runs on server threads while the test thread reads bodies, hence the
                // CopyOnWriteArrayList.
                bodies.add(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // An empty queue gives null, so the answer falls back to 200. A length of -1 means the
            // answer has no body.
            Integer status = statuses.poll();
            exchange.sendResponseHeaders(status == null ? 200 : status, -1);
            exchange.close();
        });
        receiver.start();
    }

    /**
     * Stops the receiver and leaves no job behind.
     */
    @AfterEach
    public void stop() throws SchedulerException
    {
        receiver.stop(0);
        scheduler().deleteJob(JOB);
    }

    /**
     * The receiver's URL.
     */
    private String url()
    {
        return "http://localhost:" + receiver.getAddress().getPort() + "/hb";
    }

    /**
     * Builds a service that sends to the receiver.
     */
    private HBDataSenderServiceImpl build(boolean enable)
    {
        // The result is cast to the implementation to reach its setters.
        return (HBDataSenderServiceImpl) HBDataSenderServiceBuilder.builder().withHeartbeatURL(url()).enable(enable).build();
    }

    /**
     * Entries go in batches, in order, and a sent batch leaves the cache.
     */
    @Test
    public void sendsCachedEntriesInBatches()
    {
        HBDataSenderServiceImpl service = build(false);
        service.setBatchSize(2);
        service.sendData("1");
        // The empty entry is skipped, so the first batch is 1 and 2.
        service.sendData("");
        service.sendData("2");
        service.sendData("3");
        service.sendCachedData();
        // The first call already sent both batches, since it loops until the cache is empty, so
        // this call finds nothing; the two bodies show that.
        service.sendCachedData();
        assertEquals(List.of("POST [1,2]", "POST [3]"), bodies);
    }

    /**
     * A refused connection or a 500 ends the run and keeps every entry for the next one.
     */
    @Test
    public void keepsEntriesAfterAFailedSend() throws IOException
    {
        HBDataSenderServiceImpl service = build(false);
        service.setBatchSize(2);
        service.sendData("1");
        service.sendData("2");
        service.sendData("3");
        // The socket closes at the end of the try, so its free port refuses the connection and no
        // request reaches the receiver.
        try (ServerSocket closed = new ServerSocket(0))
        {
            service.setHeartBeatUrl("http://localhost:" + closed.getLocalPort() + "/hb");
        }
        service.sendCachedData();
        service.setHeartBeatUrl(url());
        statuses.add(500);
        // This run gets the queued 500 for [1,2], records it and stops, keeping all three entries.
        service.sendCachedData();
        // Now [1,2] is sent again, answered 200 and removed, and [3] follows in the same run.
        service.sendCachedData();
        assertEquals(List.of("POST [1,2]", "POST [1,2]", "POST [3]"), bodies);
    }

    /**
     * An entry beyond max entries is dropped.
     */
    @Test
    public void dropsEntriesBeyondMaxEntries()
    {
        HBDataSenderServiceImpl service = build(false);
        service.setCacheMaxEntries(2);
        service.sendData("1");
        service.sendData("2");
        // The cache already holds 2 entries, so "3" is dropped and only [1,2] is sent.
        service.sendData("3");
        service.sendCachedData();
        assertEquals(List.of("POST [1,2]"), bodies);
    }

    /**
     * enable(false) removes the job and enable(true) registers it again.
     */
    @Test
    public void turnsScheduledSendingOffAndOn() throws SchedulerException
    {
        HBDataSenderService service = build(true);
        service.enable(false);
        assertFalse(scheduler().checkExists(JOB));
        service.enable(true);
        assertTrue(scheduler().checkExists(JOB));
    }

    /**
     * The job, triggered through Quartz, sends the cached entries.
     */
    @Test
    public void scheduledJobSendsCachedEntries() throws Exception
    {
        HBDataSenderService service = build(true);
        service.sendData("{\"n\":1}");
        service.sendData("{\"n\":2}");
        // Triggering only fires once the shared scheduler is started. The job then runs on a
        // Quartz thread, not on this one.
        scheduler().start();
        scheduler().triggerJob(JOB);
        // Sending is asynchronous, so the test polls for up to 10 seconds for the first body.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (bodies.isEmpty() && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        // standby stops further firing but, unlike shutdown, leaves the shared scheduler usable
        // for later tests.
        scheduler().standby();
        assertEquals(List.of("POST [{\"n\":1},{\"n\":2}]"), bodies);
    }
}
