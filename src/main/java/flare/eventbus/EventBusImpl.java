/*
 * Implements EventBus with one dispatcher per exact subscriber event type, a tree of child buses,
 * and an active flag that is true when the bus has dispatchers or active children. post hands the
 * event to each active child whose type accepts it, then dispatches to the event's runtime class
 * and, when a hierarchy service is set, to its super types up to the bus's own type. Subscribing,
 * unsubscribing, expiry during dispatch and child changes all recompute the flag and pass any
 * change up through the parents, so a parent's activeChildren lists only children with something
 * to deliver.
 */
package flare.eventbus;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

final class EventBusImpl<T> implements EventBus<T> {
    private final Class<T> eventType;
    @Nullable
    private final ClassHierarchyService hierarchyService;
    /**
     * Keyed by the identity of the subscribed object; it keeps the subscribers found for that
     * object so unsubscribeAnnotated removes exactly those.
     */
    private final Map<Object, EventSubscriber<? extends T>[]> annotatedSubscribers = new IdentityHashMap<>();
    /**
     * Keyed by exact event class; an entry is dropped once its dispatcher empties, so isEmpty
     * tells whether any subscriber is left.
     */
    private final Map<Class<? extends T>, EventDispatcher<? extends T>> dispatchers = new IdentityHashMap<>();
    private final Set<EventBusImpl<? extends T>> children = new ReferenceOpenHashSet<>();
    /**
     * Snapshot of the children whose active flag is set, rebuilt by updateActiveChildren; post
     * walks this array instead of the set.
     */
    private EventBus<? extends T>[] activeChildren = new EventBus[0];
    @Nullable
    private EventBusImpl<? super T> parent;
    /**
     * Kept so checkActive notifies the parent only when the value actually flips.
     */
    private boolean active;

    EventBusImpl(final Class<T> eventType, @Nullable final ClassHierarchyService hierarchyService) {
        this.eventType = eventType;
        this.hierarchyService = hierarchyService;
    }

    /**
     * Only a dispatcher registered for exactly eventType is used; a missing one means nothing to
     * deliver, and the method returns false.
     */
    private <E extends T> boolean dispatchAs(final E event, final Class<? super E> eventType) {
        final EventDispatcher<? super E> dispatcher = (EventDispatcher<? super E>) dispatchers.get(eventType);
        if (dispatcher != null) {
            dispatcher.dispatch(event);
            // True means the dispatcher has no subscribers left after this dispatch; it is then dropped,
            // as unsubscribe drops it, unless a handler has already replaced it.
            if (!dispatcher.hasSubscribers()) {
                dispatchers.remove(eventType, dispatcher);
                return true;
            }
        }
        return false;
    }

    @Override
    public <E extends T> boolean post(final E event) {
        final Class<E> eventType = typeOf(event);
        // Children receive the event before this bus's own subscribers do.
        for (int i = 0; i < activeChildren.length; i++) {
            final EventBus<? extends T> child = activeChildren[i];
            // For example, a child of type Sub gets a posted Sub event, but not an event whose
            // class is only Base.
            if (child.eventType().isAssignableFrom(eventType)) {
                ((EventBusImpl<E>) child).post(event);
            }
        }

        // if no hierarchy service is present, we only dispatch to the exact event type
        // dispatchAs returns true when a dispatcher was left without subscribers, so the active state must be rechecked
        boolean checkActive = dispatchAs(event, eventType);

        // broadcast event from subtypes of class T to supertypes, if it ever gets to class T, then break
        if (hierarchyService != null) {
            final Class<? super E>[] superTypes = hierarchyService.superTypesOf(eventType);
            for (int i = 0; i < superTypes.length; i++) {
                final Class<? super E> superType = superTypes[i];
                checkActive |= dispatchAs(event, superType);
                // After the bus's own type has been dispatched, the loop stops, so types above it
                // receive nothing.
                if (superType == this.eventType) {
                    break;
                }
            }
        }

        if (checkActive) {
            checkActive();
        }
        return false;
    }

    @Override
    public Class<T> eventType() {
        return eventType;
    }

    @Override
    public Optional<EventBus<? super T>> parent() {
        return Optional.ofNullable(parent);
    }

    @Override
    public Set<EventBus<? extends T>> children() {
        return Collections.unmodifiableSet(children);
    }

    @Override
    public <E extends T> EventBus<T> addChild(final EventBus<E> child) {
        final EventBusImpl<E> childImpl = asImpl(child);
        // add returns false for a child that is already present, so adding it again changes
        // nothing.
        if (children.add(childImpl)) {
            // A bus has one parent, so an earlier parent lets the child go first.
            if (childImpl.parent != null) {
                childImpl.parent.removeChild(childImpl);
            }
            childImpl.parent = this;
            // The new child may already be active, so this bus's snapshot and its own flag must be
            // refreshed.
            updateActiveChildren();
            checkActive();
        }
        return this;
    }

    @Override
    public <E extends T> EventBus<T> removeChild(final EventBus<E> child) {
        final EventBusImpl<E> childImpl = asImpl(child);
        if (children.remove(childImpl)) {
            // Clearing the parent stops the detached child from notifying this bus later.
            childImpl.parent = null;
            updateActiveChildren();
            checkActive();
        }
        return this;
    }

    @Override
    public EventBus<T> subscribeAnnotated(final Object obj) {
        // computeIfAbsent skips an object that is already registered; peek subscribes each
        // subscriber found as toArray consumes the stream.
        annotatedSubscribers.computeIfAbsent(obj, $ -> AnnotatedSubscriberUtil.findAnnotatedSubscribers(obj, this.eventType)
                .peek(this::subscribe)
                .toArray(EventSubscriber[]::new));
        return this;
    }

    @Override
    public EventBus<T> unsubscribeAnnotated(final Object obj) {
        // remove returns null for an object that was never subscribed, which is then ignored.
        final EventSubscriber<? extends T>[] subscribers = annotatedSubscribers.remove(obj);
        if (subscribers != null) {
            for (int i = 0; i < subscribers.length; i++) {
                unsubscribe(subscribers[i]);
            }
        }
        return this;
    }

    @Override
    public <E extends T> EventBus<T> subscribe(final EventSubscriber<E> subscriber) {
        EventDispatcher<E> dispatcher = (EventDispatcher<E>) dispatchers.get(subscriber.eventType());
        if (dispatcher == null) {
            dispatcher = new HashEventDispatcher<>();
            dispatchers.put(subscriber.eventType(), dispatcher);
            // The first dispatcher makes the map non-empty, which may flip this bus to active; the
            // empty dispatcher already counts.
            checkActive();
        }
        dispatcher.register(subscriber);
        return this;
    }

    @Override
    public <E extends T> EventBus<T> unsubscribe(final EventSubscriber<E> subscriber) {
        final EventDispatcher<E> dispatcher = (EventDispatcher<E>) dispatchers.get(subscriber.eventType());
        if (dispatcher == null) {
            return this;
        }
        // The entry is dropped only when something was removed and nothing remains.
        if (dispatcher.unregister(subscriber) && !dispatcher.hasSubscribers()) {
            dispatchers.remove(subscriber.eventType());
            checkActive();
        }
        return this;
    }

    private void checkActive() {
        final boolean active = activeChildren.length > 0 || !dispatchers.isEmpty();
        if (active == this.active) {
            return;
        }
        this.active = active;
        // The parent rebuilds its snapshot and rechecks itself; the recursion stops at the root or
        // at a bus whose flag does not change.
        if (parent != null) {
            parent.updateActiveChildren();
            parent.checkActive();
        }
    }

    private boolean isActive() {
        return active;
    }

    private void updateActiveChildren() {
        activeChildren = children.stream()
                .filter(EventBusImpl::isActive)
                .toArray(EventBusImpl[]::new);
    }

    private static <T> Class<T> typeOf(final T object) {
        // Uses the runtime class, so a null event fails here with a NullPointerException.
        return (Class<T>) object.getClass();
    }

    @SuppressWarnings("unchecked")
    private static <T> EventBusImpl<T> asImpl(final EventBus<T> bus) {
        return (EventBusImpl<T>) bus;
    }
}
