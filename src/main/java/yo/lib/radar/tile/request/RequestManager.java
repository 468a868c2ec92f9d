package yo.lib.radar.tile.request;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends tile requests on a few loader threads, in the order given. Each request tells its
 * listener, on the loader thread, when it is done; it no longer counts as outstanding by then.
 */
public class RequestManager {

    private static final int LOADER_THREAD_COUNT = 4;

    private final ThreadPoolExecutor myExecutor;

    private final AtomicInteger myRequestCount = new AtomicInteger();

    public RequestManager() {
        // A fixed pool of four with an unbounded queue. Requests beyond four wait in the order
        // sent, and execute never rejects one.
        myExecutor = new ThreadPoolExecutor(LOADER_THREAD_COUNT, LOADER_THREAD_COUNT, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "radar tiles");
                        // Daemon threads do not keep the process alive.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Even the core threads end after 30 idle seconds, so an unused manager holds no threads.
        myExecutor.allowCoreThreadTimeOut(true);
    }

    public void sendRequestGroup(List<Request> requests) {
        for (Request request : requests) {
            // Counted before it is queued, so a request that is already running is never missing
            // from the count.
            myRequestCount.incrementAndGet();
            myExecutor.execute(new Sending(request));
        }
    }

    /**
     * Drops the requests not sent yet; each is done, unloaded, on the calling thread. Those on the
     * way finish as they come.
     */
    public void cancelAll() {
        List<Runnable> waiting = new ArrayList<>();
        // Only queued sendings are drained. One already running cannot be stopped this way and
        // finishes as usual.
        myExecutor.getQueue().drainTo(waiting);
        // The queue holds only Sending objects, since execute is given nothing else. Each is
        // finished as failed, so its listener and the count hear of it.
        for (Runnable sending : waiting) {
            ((Sending) sending).finish(false);
        }
    }

    /**
     * The requests sent and not yet done.
     */
    public int getRequestCount() {
        return myRequestCount.get();
    }

    private class Sending implements Runnable {

        private final Request myRequest;

        Sending(Request request) {
            myRequest = request;
        }

        @Override
        public void run() {
            finish(myRequest.load());
        }

        void finish(boolean success) {
            // The count drops before the listener runs, so a listener reading the count no longer
            // sees this request.
            myRequestCount.decrementAndGet();
            myRequest.finish(success);
        }
    }
}
