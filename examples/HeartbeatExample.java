// Example: java -cp "target/classes:target/dependency/*" examples/HeartbeatExample.java http://localhost:8080/ '{"n":1}' '{"n":2}'

import org.alfresco.heartbeat.datasender.HBDataSenderService;
import org.alfresco.heartbeat.datasender.HBDataSenderServiceBuilder;

/**
 * Builds a heartbeat data sender service for the URL given first, hands it the further arguments
 * and sends them at once.
 */
public class HeartbeatExample
{
    /**
     * Runs the example.
     */
    public static void main(String[] args)
    {
        // The first argument is the receiver URL. With no arguments, args[0] throws
        // ArrayIndexOutOfBoundsException before anything is built.
        HBDataSenderService service = HBDataSenderServiceBuilder.builder()
                .withHeartbeatURL(args[0])
                .enable(true)
                .build();
        // Each further argument becomes one entry. An empty one is skipped by sendData, and here
        // all are only cached.
        for (int i = 1; i < args.length; i++)
        {
            service.sendData(args[i]);
        }
        // Send now rather than at the scheduled time, hours away.
        service.sendCachedData();
        // Quartz's threads are not daemons.
        System.exit(0);
    }
}
