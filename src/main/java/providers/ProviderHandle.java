package providers;

/**
 * Gives the value a DeferredProvider was provided with.
 */
public interface ProviderHandle<T> {
    T get();
}
