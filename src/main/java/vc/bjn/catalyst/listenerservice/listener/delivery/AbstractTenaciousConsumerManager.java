/*
 * Schedules a recurring consumer health check through Spring scheduling and adapts the interval to
 * the outcome. Each trigger firing starts a new daemon thread that runs the subclass's
 * checkConsumers, so the scheduler thread never waits on a slow or stuck check. The thread stores
 * the result in the volatile lastCheckClean, and any Throwable counts as unclean. The trigger
 * reads that flag to choose the next delay: 40 seconds after a clean check and 20 seconds after an
 * unclean one. Subclasses supply the check itself, consumer startup for a queue, and the health
 * report.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@EnableScheduling
public abstract class AbstractTenaciousConsumerManager implements SchedulingConfigurer {
    /**
     * Delay in milliseconds (20,000) used when the last recorded check was not clean, so recovery
     * is retried sooner.
     */
    protected static final int FAST_STORM_CHECK = 20 * 1000;
    /**
     * Delay in milliseconds (40,000) used while checks stay clean.
     */
    protected static final int SLOW_STORM_CHECK = 40 * 1000;
    /**
     * cleanliness of previous consumer rebirth.
     */
    private volatile boolean lastCheckClean = true;
    /**
     * Only numbers the checker threads' names, giving 0, 1, 2 and so on in start order.
     */
    private final AtomicLong threadCounter = new AtomicLong();


    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTenaciousConsumerManager.class);

    @Override
    public void configureTasks(final ScheduledTaskRegistrar taskRegistrar) {
        // The task only launches a thread and returns. When Spring asks the trigger for the next
        // time, the check just launched may still be running, so the delay follows the most
        // recently finished check.
        taskRegistrar.addTriggerTask(new Runnable() {
                                         @Override
                                         public void run() {
                                             // The name uses the runtime subclass's simple name
                                             // because of this.getClass(), for example
                                             // "<SubclassName> health checker thread 0".
                                             final Thread checkThread = new Thread(
                                                     new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             try {
                                                                 lastCheckClean = checkConsumers();
                                                             } catch (final Throwable t) {
                                                                 LOGGER.error("Error checking on consumers", t);
                                                                 // Catching Throwable, including Errors, still
                                                                 // switches the schedule to the fast interval instead
                                                                 // of letting the thread die with the flag unchanged.
                                                                 lastCheckClean = false;
                                                             }
                                                         }
                                                     },
                                                     AbstractTenaciousConsumerManager.this.getClass().getSimpleName()
                                                             + " health checker thread "
                                                             + threadCounter
                                                             .getAndIncrement()
                                             );
                                             // A daemon thread does not keep the JVM alive if a
                                             // check is still running at shutdown.
                                             checkThread.setDaemon(true);
                                             checkThread.start();
                                         }
                                     }, new Trigger() {
                                         @Override
                                         public Date nextExecutionTime(final TriggerContext triggerContext) {
                                             // Both delays are measured from the moment the
                                             // trigger is asked, not from the previous scheduled
                                             // time.
                                             if (lastCheckClean) {
                                                 return new DateTime(DateTimeZone.UTC).plusMillis(SLOW_STORM_CHECK).toDate();
                                             } else {
                                                 return new DateTime(DateTimeZone.UTC).plusMillis(FAST_STORM_CHECK).toDate();
                                             }
                                         }
                                     }
        );
    }

    /**
     * Checks for running rebirth threads and queues up new ones if they have stopped
     *
     * @return boolean - clean check
     */
    public abstract boolean checkConsumers();


    /**
     * starts a consumer on a queue
     *
     * @param deliveryHandler - delivery style
     * @param queueName - queuename to consume
     * @throws IOException error in connection to queue
     */
    public abstract void startConsumerForQueue(DeliveryHandler deliveryHandler, String queueName) throws IOException;

    /**
     * whether or not the consumer has the most recent check clean.
     *
     * @return the consumer health based on reborn threads
     */
    public abstract boolean isHealthy();

}
