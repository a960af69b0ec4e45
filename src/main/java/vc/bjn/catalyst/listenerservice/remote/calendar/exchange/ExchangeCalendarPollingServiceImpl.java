/*
 * Polls the Exchange calendar download service for many endpoints at once and collects one result
 * per endpoint id. Each call to pollForUpdates builds a new fixed thread pool, shuffles the
 * caller's list in place, and submits one job per endpoint. Each job writes its outcome into a
 * shared concurrent map. The call then shuts the pool down and waits up to pollTimeout
 * milliseconds. Jobs that never started in that window get no entry, so the returned map can hold
 * fewer entries than there were endpoints. The worker count is fixed once, at init, from poolSize.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.enums.DownloadStatus;
import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;
import vc.bjn.catalyst.data.message.result.ErrorResult;
import vc.bjn.catalyst.remote.calendar.CalendarDownloadService;

/**
 * Asynchronous task executor for polling Exchange for calendar updates.
 */
@Service
@Profile({"default"})
public class ExchangeCalendarPollingServiceImpl implements ExchangeCalendarPollingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeCalendarPollingServiceImpl.class);

    /**
     * The configured pool size from which the worker thread count is derived.
     */
    @Value("${calendar.exchange.pool_size:16}")
    private int poolSize;

    /**
     * The actual count of worker threads we will start.
     */
    private int threads;

    /**
     * The max amount of time (in milliseconds) we will wait for polls to finish.
     */
    @Value("${calendar.exchange.poll_timeout:10000}")
    private int pollTimeout;

    // Used only as context in the error built when the calendar server fails; it defaults to an
    // empty string.
    @Value("${calendar.exchange.soapUri:}")
    private String soapUriString;

    @Autowired
    @Qualifier("exchange")
    private CalendarDownloadService calendarDownloadService;

    @PostConstruct
    public void init() {
        // The thread count is poolSize plus a quarter, truncated by the int cast: the default 16
        // gives 20, and 3 gives 3.75, so 3. A poolSize below 1 gives zero threads, which
        // newFixedThreadPool rejects with IllegalArgumentException.
        threads = (int) (poolSize * 1.25);
    }

    @Override
    public Map<String, CalendarDownloadResult> pollForUpdates(final List<Endpoint> endpoints) {
        LOGGER.info("Polling calendars for {} endpoints", endpoints.size());
        // Worker threads write to this map concurrently, so it must be thread-safe. Endpoints that
        // share an id overwrite each other's entry.
        final Map<String, CalendarDownloadResult> calendarEventsByEndpoint = new ConcurrentHashMap<>();
        // A fresh pool per call means no worker threads are shared between polls.
        final ThreadPoolExecutor executor = newThreadPoolExecutor();

        // Randomize the order in which endpoints are polled.
        Collections.shuffle(endpoints);
        // Collections.shuffle mutates the caller's list, so an unmodifiable list throws
        // UnsupportedOperationException here.
        scheduleDownloadJobs(endpoints, calendarEventsByEndpoint, executor);
        // This must follow scheduling, because shutdown inside waitForJobs makes the pool refuse
        // any later submissions.
        waitForJobs(executor);

        LOGGER.info("Returning calendars for {} endpoints", calendarEventsByEndpoint.keySet().size());
        return calendarEventsByEndpoint;
    }

    private ThreadPoolExecutor newThreadPoolExecutor() {
        // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor. Threads are
        // numbered from 0 in creation order.
        return (ThreadPoolExecutor) Executors.newFixedThreadPool(threads, new ThreadFactory() {
            private volatile int threadNumber = 0;

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Exchange poller thread " + (threadNumber++));
            }
        });
    }

    private void waitForJobs(ThreadPoolExecutor executor) {
        try {
            // shutdown lets already queued jobs run but accepts no new ones. The timeout covers
            // the whole batch, not each job.
            executor.shutdown();
            if (!executor.awaitTermination(pollTimeout, TimeUnit.MILLISECONDS)) {
                // shutdownNow interrupts running jobs and returns the queued jobs that never
                // started; only those are counted in the warning.
                final List<Runnable> runnables = executor.shutdownNow();
                LOGGER.warn("Timed out waiting for {} poll jobs to finish.  Will return everything that did finish.", runnables.size());
            }
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted while waiting for poll jobs to finish!", e);
            executor.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void scheduleDownloadJobs(final List<Endpoint> endpoints, final Map<String, CalendarDownloadResult> calendarEventsByEndpoint, ThreadPoolExecutor executor) {
        for (final Endpoint endpoint : endpoints) {
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        downloadForEndpoint(calendarEventsByEndpoint, endpoint);
                    }
                });
            } catch (RejectedExecutionException e) {
                // A rejected endpoint gets no entry in the result map.
                LOGGER.error("Poll job rejected", e);
            }
        }
    }

    // Every job that runs stores exactly one result, because the put sits in finally. The status
    // is SUCCESS with the downloaded events, or FAIL with an error result.
    private void downloadForEndpoint(final Map<String, CalendarDownloadResult> calendarEventsByEndpoint, final Endpoint endpoint) {
        CalendarDownloadResult result = new CalendarDownloadResult();
        try {
            final List<CalendarEvent> calendarEvents = calendarDownloadService.downloadEvents(endpoint, null);
            result.setStatus(DownloadStatus.SUCCESS);
            result.setEvents(calendarEvents);
        } catch (SchedulingException.CalendarServerException e) {
            LOGGER.warn("Unable to update calendar for {}, skipping...", endpoint.getName());
            result.setStatus(DownloadStatus.FAIL);
            // A calendar-server failure is attributed to the EXTERNAL source and tagged with the
            // SOAP URI.
            result.setErrorResult(new ErrorResult(new ListenerServiceException.SchedulingFailed(
                    "Unable to update calendar for " + endpoint.getName(),
                    e,
                    "Exchange",
                    soapUriString
            ), EventSource.EXTERNAL));
        } catch (Throwable t) {
            LOGGER.error("Unexpected error polling {}", endpoint.getName(), t);
            result.setStatus(DownloadStatus.FAIL);
            // Any other Throwable, including Errors, is caught so the job still records a result;
            // it is attributed to the LISTENER source.
            result.setErrorResult(new ErrorResult(new ListenerServiceException(t), EventSource.LISTENER));
        } finally {
            calendarEventsByEndpoint.put(endpoint.getId(), result);
        }
    }
}
