package flare.eventbus;

import java.util.function.Consumer;

/**
 * A handler for one event type; subscribers with a higher priority are dispatched first.
 */
public record EventSubscriber<E>(Class<E> eventType, EventHandler<E> handler, int priority)
        implements Comparable<EventSubscriber<E>> {
    public static <E> EventSubscriber<E> of(final Class<E> eventType, final Consumer<E> handler) {
        return new EventSubscriber<>(eventType, EventHandler.of(handler), 0);
    }

    @Override
    public int compareTo(final EventSubscriber<E> other) {
        // The arguments are swapped so a higher priority sorts first: 1, 10, -3, 5 sort as 10, 5,
        // 1, -3.
        return Integer.compare(other.priority, priority);
    }
}
