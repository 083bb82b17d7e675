/*
 * Contract for an event that can be marked cancelled and queried for it.
 */
package flare.eventbus;

public interface Cancellable {
    boolean isCancelled();

    void cancel();
}
