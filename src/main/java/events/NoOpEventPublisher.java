package events;

import android.os.Bundle;

import logging.Logger;

/**
 * The publisher while there is no analytics: events are dropped, not kept.
 */
public class NoOpEventPublisher implements EventPublisher {

    @Override
    public void publish(String event, Bundle params) {
        Logger.getLogger().debug("No analytics; dropped event " + event);
    }
}
