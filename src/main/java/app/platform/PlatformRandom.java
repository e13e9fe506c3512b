package app.platform;

import java.util.Random;

/**
 * Hands out the random generator the platform provides.
 */
public abstract class PlatformRandom {
    public abstract Random newRandom();
}
