package providers;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that may arrive later: callbacks wait until the host provides it and are called at once
 * afterwards. It is provided once.
 */
public class DeferredProvider<T> {

    /** Called with a handle on the value once it is available. */
    public interface Callback<T> {
        void onAvailable(ProviderHandle<T> handle);
    }

    private final List<Callback<T>> waiting = new ArrayList<>();
    private ProviderHandle<T> handle;

    public void whenAvailable(Callback<T> callback) {
        ProviderHandle<T> ready;
        synchronized (this) {
            if (handle == null) {
                waiting.add(callback);
                return;
            }
            ready = handle;
        }
        callback.onAvailable(ready);
    }

    /** Provides the value and calls the waiting callbacks, outside the lock. */
    public void provide(T value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        List<Callback<T>> callbacks;
        ProviderHandle<T> ready = () -> value;
        synchronized (this) {
            if (handle != null) {
                throw new IllegalStateException("already provided");
            }
            handle = ready;
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Callback<T> callback : callbacks) {
            callback.onAvailable(ready);
        }
    }
}
