/*
 * Supplies each caller the current thread's ThreadLocalRandom instead of creating a new generator.
 */
package app.random

import app.platform.PlatformRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : PlatformRandom() {
    override fun newRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
