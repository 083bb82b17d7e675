/*
 * Contract for a set of subscribers of one event type that events are delivered to.
 */
package flare.eventbus;

public interface EventDispatcher<T> {
    boolean register(EventSubscriber<T> subscriber);

    boolean unregister(EventSubscriber<T> subscriber);

    boolean hasSubscribers();

    boolean dispatch(T event);
}
