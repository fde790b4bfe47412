/*
 * Names each thread it creates AsyncTask #1, #2 and so on, taking numbers atomically so concurrent
 * calls get distinct names.
 */
package flipboard.eap.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class EapUtil$DefaultThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    }
