// Stand-in for the utility library's StreamConsumer: drains a stream (a process's output) on a
// thread of its own and keeps what it read as a string.
package org.renvivel.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Reads a stream to its end in the background; the text read is given by getConsumedString.
 * Each call of consumeStream starts over with a new stream.
 */
public class StreamConsumer {

    private static final Logger logger = Logger.getLogger(StreamConsumer.class);

    /** The name of the reading thread, or null for a default name. */
    private final String threadName;

    /** The thread reading the current stream. */
    private Thread reader;

    /** The bytes read from the current stream. */
    private ByteArrayOutputStream consumed = new ByteArrayOutputStream();

    public StreamConsumer() {
        this(null);
    }

    /**
     * @param threadName the name of the thread that reads the stream
     */
    public StreamConsumer(final String threadName) {
        this.threadName = threadName;
    }

    /**
     * Starts reading the stream to its end on a new thread and returns at once.
     */
    public synchronized void consumeStream(final InputStream stream) {
        final ByteArrayOutputStream sink = new ByteArrayOutputStream();
        consumed = sink;
        final Runnable drain = () -> {
            final byte[] buffer = new byte[4096];
            try (InputStream in = stream) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    synchronized (sink) {
                        sink.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                logger.debug("Stream closed while being read: " + e);
            }
        };
        reader = threadName == null ? new Thread(drain) : new Thread(drain, threadName);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Waits for the end of the stream (a pending interrupt does not cut the wait short and is kept)
     * and returns the text read; "" if no stream was given.
     */
    public synchronized String getConsumedString() {
        boolean interrupted = false;
        while (reader != null && reader.isAlive()) {
            try {
                reader.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        synchronized (consumed) {
            return consumed.toString();
        }
    }
}
