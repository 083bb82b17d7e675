/*
 * Keeps subscribers in an identity set, plus an array sorted by EventSubscriber's natural order
 * that is rebuilt after each change. dispatch walks the array as it was when dispatch began, and
 * it re-sorts only if a handler expired.
 */
package flare.eventbus;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Set;

final class HashEventDispatcher<E> implements EventDispatcher<E> {
    private final Set<EventSubscriber<E>> subscribers = new ReferenceOpenHashSet<>();
    private EventSubscriber<E>[] sortedSubscribers = new EventSubscriber[0];

    @Override
    public boolean register(final EventSubscriber<E> subscriber) {
        if (subscribers.add(subscriber)) {
            sortSubscribers();
            return true;
        }
        return false;
    }

    @Override
    public boolean unregister(final EventSubscriber<E> subscriber) {
        if (subscribers.remove(subscriber)) {
            sortSubscribers();
            return true;
        }
        return false;
    }

    @Override
    public boolean hasSubscribers() {
        return !subscribers.isEmpty();
    }

    private void sortSubscribers() {
        this.sortedSubscribers = subscribers.stream()
                .sorted()
                .toArray(EventSubscriber[]::new);
    }

    @Override
    public boolean dispatch(final E event) {
        boolean changed = false;
        // A handler that registers or unregisters replaces the array, but this loop keeps walking
        // the old one.
        final EventSubscriber<E>[] snapshot = sortedSubscribers;
        for (int i = 0; i < snapshot.length; i++) {
            changed |= dispatchTo(event, snapshot[i]);
        }
        if (changed) {
            sortSubscribers();
        }
        // True when at least one expired subscriber was removed during this pass.
        return changed;
    }

    private boolean dispatchTo(final E event, final EventSubscriber<E> subscriber) {
        return switch (subscriber.handler().handle(event)) {
            // remove returns false if the subscriber is already gone, for instance when an earlier
            // handler in the same pass unregistered it.
            case EXPIRED -> subscribers.remove(subscriber);
            default -> false;
        };
    }
}
