/*
 * Checks that ThreadLocalRandomProvider hands out ThreadLocalRandom. It then draws four longs on a
 * second thread and four on the test thread.
 */
package app.random;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import app.platform.PlatformRandom;

public class ThreadLocalRandomProviderTest {
    @Test
    public void eachThreadDrawsFromItsOwnGenerator() throws Exception {
        PlatformRandom provider = new ThreadLocalRandomProvider();
        assertTrue(provider.newRandom() instanceof ThreadLocalRandom);
        long[] here = new long[4];
        long[] there = new long[4];
        Thread thread = new Thread(() -> fill(provider, there));
        thread.start();
        thread.join();
        fill(provider, here);

        // The two threads' generators are seeded separately, so four matching draws in a row would
        // all but never happen.
        assertFalse(Arrays.equals(here, there));
    }

    private static void fill(PlatformRandom provider, long[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = provider.newRandom().nextLong();
        }
    }
}
