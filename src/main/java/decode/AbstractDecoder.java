/*
 * Runs a decode job on a worker thread: run() calls the subclass's decode() and marks the job
 * finished only if it returns normally. It then always calls release() and counts down the
 * optional done latch, so a waiting thread learns the job ended either way. Errors other than
 * interruption flush the accumulated log and report the exception, while an interruption only
 * appends its message to the log.
 */
package decode;

import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.CountDownLatch;

import debug.DebugLog;
import logging.AppLog;
import task.DecodeRequest;

public abstract class AbstractDecoder implements Runnable {
    protected volatile DecodeRequest source;
    private volatile CountDownLatch doneLatch;
    protected volatile StringBuilder log;
    private volatile boolean finished;

    public AbstractDecoder(DecodeRequest source, CountDownLatch doneLatch) {
        this.source = source;
        this.log = new StringBuilder();
        this.doneLatch = doneLatch;
    }

    public boolean isFinished() {
        return finished;
    }

    public void flushLog() {
        DebugLog.log(log.toString());
    }

    protected void onError(Exception e) {
        flushLog();
        DebugLog.logException(e);
    }

    @Override
    public void run() {
        try {
            decode();
            finished = true;
        } catch (InterruptedException | ClosedByInterruptException e) {
            e.printStackTrace();
            log.append(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            log.append(e.getClass().getSimpleName()).append(" ").append(e.getMessage());
            finished = false;
            onError(e);
        } finally {
            AppLog.debug("MyCodec", "finally");
            // release() runs after success and failure alike; if it throws, the error is reported,
            // but the inner finally still counts the latch down.
            try {
                release();
            } catch (Exception e) {
                e.printStackTrace();
                onError(e);
            } finally {
                // A null latch means no thread waits on this job.
                if (doneLatch != null) {
                    doneLatch.countDown();
                }
            }
        }
    }

    protected abstract void decode() throws Exception;

    protected abstract void release();
}
