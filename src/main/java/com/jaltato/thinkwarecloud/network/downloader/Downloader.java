/*
 * Keeps a queue of requests that one DownloadThread drains in arrival order; enqueue starts a
 * worker whenever none is alive, and the worker ends itself once the queue is empty or it is no
 * longer the current thread. Cancel and pause find requests by URL, in the queue and on the
 * running thread. The queue list doubles as the lock that orders enqueueing, dequeueing,
 * cancelling and clearing, so a request is never both handed to the worker and removed as
 * canceled.
 */
package com.jaltato.thinkwarecloud.network.downloader;

import com.jaltato.thinkwarecloud.util.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class Downloader {
    private final String TAG = "Downloader";
    protected ArrayList<DownloadRequest> duplicatedRequests = new ArrayList<DownloadRequest>();
    protected ArrayList<DownloadRequest> requests = new ArrayList<DownloadRequest>();
    private DownloadThread thread;

    DownloadRequest dequeueRequest(final DownloadThread worker) {
        // Returns null when the queue is missing or empty, or the worker is no longer this
        // Downloader's own (clear() dropped it), which ends the worker's loop.
        if (requests == null) return null;

        DownloadRequest ret;
        synchronized (requests) {
            if (requests.size() == 0 || thread != worker) {
                // Cleared under the queue's lock, so a request enqueued from now on starts a new thread.
                clearThread(worker);
                return null;
            }
            // remove(0) takes the oldest request, so requests run in arrival order.
            ret = requests.remove(0);
        }
        Logger.d(TAG, "Dequeuing (ThreadID:" + Thread.currentThread().getId() + ") " + ret.url);
        return ret;
    }

    public int cancel(final URL url) {
        int downloadRequestCanceled = 0;
        int waitingRequestCanceled = 0;

        // With nothing waiting, only the running thread's request can match.
        if (requests == null) return 0;
        // Holding the queue's lock across both steps keeps the worker from dequeuing a matching
        // request between them; the result is the sum of both counts.
        synchronized (requests) {
            waitingRequestCanceled = cancelWaitingRequests(url);
            downloadRequestCanceled = cancelDownloadingRequests(url);
        }

        return waitingRequestCanceled + downloadRequestCanceled;
    }

    public int cancelDownloadingRequests(final URL url) {
        if (thread == null) return 0;

        synchronized (thread) {
            // Compares URL objects by reference, so only the very URL instance given to the
            // request matches; an equal URL built elsewhere does not.
            if (url != null && thread.getRequestUrl() == url) {
                Logger.d(TAG, "Cancel: " + thread);
                thread.cancel();
                return 1;
            }
        }
        return 0;
    }

    protected void cancelThread() {
        if (thread != null) {
            // Dropping the reference makes the old worker fail dequeueRequest's ownership check,
            // so it exits after its current request ends.
            thread.cancel();
            thread = null;
        }
    }

    public int cancelWaitingRequests(final URL url) {
        synchronized (requests) {
            int cancelledRequestCount = 0;
            ArrayList<DownloadRequest> cancelledRequests = null;
            for (Iterator<DownloadRequest> it = requests.iterator(); it.hasNext(); ) {

                final DownloadRequest request = it.next();
                // Waiting requests match by URL string, unlike the running request; a null url
                // matches nothing.
                if (url == null || !url.toString().equals(request.url.toString())) continue;
                Logger.d(TAG, "Cancel: " + request.url);
                if (cancelledRequests == null) {
                    cancelledRequests = new ArrayList<DownloadRequest>();
                }
                cancelledRequests.add(request);
                request.cancel();
                ++cancelledRequestCount;
            }

            if (cancelledRequests != null) {
                // clean up the request list
                Logger.d(TAG, "Deleting " + cancelledRequests.size() + " request objects");
                // Removal happens after the loop because the list cannot be changed while it is
                // being iterated.
                requests.removeAll(cancelledRequests);
            }
            return cancelledRequestCount;
        }
    }

    public void clear() {
        if (requests == null) {
            return;
        }

        synchronized (requests) {
            // Clearing the queue before cancelling the thread leaves the worker nothing to pick up
            // when it next dequeues.
            if (!requests.isEmpty()) {
                requests.clear();
            }
            cancelThread();
        }
    }

    public void clearThread(final DownloadThread thread) {
        // The identity check keeps an exiting old worker from clearing a newer thread started
        // after clear().
        if (this.thread == thread) {
            this.thread = null;
        }
    }

    /**
     * The priority argument is not used; every request is appended to the end of the queue.
     */
    public void enqueue(final DownloadRequest request, int priority) {
        if (requests == null) {
            requests = new ArrayList<DownloadRequest>();
        }
        synchronized (requests) {
            Logger.d(TAG, "Adding Request: " + request.url);
            requests.add(request);
            // Starting the thread under the queue's lock pairs with dequeueRequest clearing it
            // under the same lock, so a new request never waits with no worker.
            startThread();
        }
    }

    public void pause(final URL url) {
        if (thread == null) return;
        synchronized (thread) {
            // Matches by URL reference, like cancelDownloadingRequests.
            if (url != null && thread.getRequestUrl() == url) {
                Logger.d(TAG, "Pause: " + thread);
                thread.pause();
            }
        }
    }

    /**
     * Removes every entry whose URL equals the given one and returns them; returns null when the
     * list is empty or nothing matches.
     */
    public ArrayList<DownloadRequest> removeDuplicatedRequest(final URL url) {
        if (duplicatedRequests == null) {
            return null;
        }

        synchronized (duplicatedRequests) {
            if (duplicatedRequests.isEmpty()) {
                return null;
            }

            ArrayList<DownloadRequest> removed = new ArrayList<DownloadRequest>();
            for (DownloadRequest request : duplicatedRequests) {
                if (request.url.equals(url)) {
                    removed.add(request);
                }
            }

            if (!removed.isEmpty()) {
                duplicatedRequests.removeAll(removed);
                return removed;
            }
        }
        return null;
    }

    protected void startThread() {
        // A live worker will reach the new request through dequeueRequest; a missing or finished
        // one is replaced by a new thread.
        if (thread != null) {
            if (thread.isAlive()) return;
        }
        thread = new DownloadThread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
