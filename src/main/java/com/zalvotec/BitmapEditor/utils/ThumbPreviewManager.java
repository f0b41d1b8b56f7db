/*
 * Runs image filters for thumbnail previews on a fixed-size thread pool and hands each result back
 * through a callback. queueFilterWork submits one task per filter, and the pool has as many
 * threads as the device has processors and a bounded queue. shutdownAndClearQueue throws away
 * running and queued work by interrupting the pool and building a new one.
 * shutdownAndClearQueueDelayed does the same after a delay on its own thread and can cancel an
 * earlier delayed request. The executor field is replaced on each clear, so nothing should keep a
 * reference to an old pool.
 */
package com.zalvotec.BitmapEditor.utils;

import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.F;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages the preview filters, running them on a thread pool
 */
public class ThumbPreviewManager {
    protected ThreadPoolExecutor executor;

    public ThumbPreviewManager() {
        _recreateExecutor();
    }

    /**
     * Pending delayed-clear thread. It is set to null once its sleep ends, so a later call with
     * interruptPreviousCall cannot interrupt a clear that has already started.
     */
    Thread shutdownAndClearQueueThread;
    public void shutdownAndClearQueueDelayed(final long millis, boolean interruptPreviousCall) {
        if(interruptPreviousCall && shutdownAndClearQueueThread != null)
            shutdownAndClearQueueThread.interrupt();

        shutdownAndClearQueueThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Interrupting this thread while it sleeps ends it through the caught
                // InterruptedException, so no clear happens for that request.
                try {
                    Thread.sleep(millis);
                    shutdownAndClearQueueThread = null;

                    shutdownAndClearQueue();
                } catch (InterruptedException ignore) {
                }
            }
        });
        shutdownAndClearQueueThread.start();
    }

    /**
     * If there are any active processing tasks the executor is shut down and recreated,
     * which also clears the processing queue
     */
    public synchronized void shutdownAndClearQueue() {
        // When no task is running, queued tasks are left in place and the executor is kept.
        if(executor.getActiveCount() > 0) {
            executor.shutdownNow();
            _recreateExecutor();
        }
    }

    protected void _recreateExecutor() {
        int nrOfCores = Runtime.getRuntime().availableProcessors();
        // Core and maximum size both equal the processor count, for example 8 threads on an 8-core
        // device. The queue holds 1000 tasks; a submit beyond that is rejected by the default
        // AbortPolicy with a RejectedExecutionException.
        executor = new ThreadPoolExecutor(nrOfCores, nrOfCores, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1000));
    }

    public synchronized void queueFilterWork(final BufferedImage bmp, final BufferedImageOp filter, final Runnable1<BufferedImage> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The bitmap may be recycled between queueing and execution, so the task is
                // dropped without calling the callback.
                if(bmp == null || bmp.isRecycled())
                    return;
                BufferedImage result = null;
                try {
                    result = filter.filter(bmp, null);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Every failure is printed; only errors that F does not classify as ignorable
                    // are also reported as a debug event. After a failure the result stays null.
                    if(!F.hasIgnorableRootError(e)) {
                        BEA.sendDebugEvent("ThumbPreviewManager.queueFilterWork() error", "error=" + ErrorDescriptor.getExceptionInfo(e));
                        e.printStackTrace();
                    }
                }
                // Thread.interrupted() is true when shutdownNow interrupted this worker. The
                // callback then gets null instead of a stale result, and the interrupt flag is
                // cleared.
                if(callback != null)
                    callback.run(Thread.interrupted() ? null : result);
            }
        });
    }
}
