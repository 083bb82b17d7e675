package flare.eventbus;

import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * A generic event dispatcher.
 *
 * <p>The event bus keeps track of registered subscribers. When an event is posted to the bus, it is sent to
 * all subscribers registered for the event's type and, when hierarchical dispatch is enabled, for its super types.
 *
 * <p>Subscribers can be registered (or unregistered) by using {@link #subscribe(EventSubscriber)}
 * and {@link #unsubscribe(EventSubscriber)}.
 *
 * <p>The {@link #post} method can be called to dispatch an event to the appropriate subscribers.
 *
 * <p>The {@code EventBus} is not intended to be thread-safe.
 */
public sealed interface EventBus<T> permits EventBusImpl {
    static EventBus<Object> create() {
        return create(Object.class);
    }

    /**
     * Hierarchical dispatch is on by default.
     */
    static <T> EventBus<T> create(Class<T> eventType) {
        return create(eventType, true);
    }

    /**
     * Passing false gives a null hierarchy service, so only exact-type subscribers receive events.
     */
    static <T> EventBus<T> create(Class<T> eventType, boolean hierarchicalDispatch) {
        return create(eventType, hierarchicalDispatch ? ClassHierarchyService.cached() : null);
    }

    /**
     * A null service disables hierarchical dispatch.
     */
    static <T> EventBus<T> create(Class<T> eventType, @Nullable ClassHierarchyService hierarchyService) {
        return new EventBusImpl<>(eventType, hierarchyService);
    }

    /**
     * Dispatches an event to registered subscribers.
     *
     * <p>If this EventBus has active child buses whose event type accepts the event,
     * the event is posted to each of those as well.
     */
    <E extends T> boolean post(E event);

    /**
     * Upper bound of the events this bus accepts; a parent uses it to decide which children get an
     * event.
     */
    Class<T> eventType();

    /**
     * Empty until this bus is added as a child of another bus.
     */
    Optional<EventBus<? super T>> parent();

    /**
     * Read-only view of every child, including inactive ones.
     */
    Set<EventBus<? extends T>> children();

    <E extends T> EventBus<T> addChild(EventBus<E> child);

    <E extends T> EventBus<T> removeChild(EventBus<E> child);

    /**
     * The subscriber set is built once per object, by identity; subscribing the same object again
     * adds nothing.
     */
    EventBus<T> subscribeAnnotated(Object subscriber);

    /**
     * Does nothing if the object was never subscribed through subscribeAnnotated.
     */
    EventBus<T> unsubscribeAnnotated(Object subscriber);

    default <E extends T> EventBus<T> subscribe(Class<E> eventType, Consumer<E> handler) {
        return subscribe(EventSubscriber.of(eventType, handler));
    }

    <E extends T> EventBus<T> subscribe(EventSubscriber<E> subscriber);

    <E extends T> EventBus<T> unsubscribe(EventSubscriber<E> subscriber);
}
