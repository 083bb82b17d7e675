/*
 * Tests for EventBus covering subscribing and unsubscribing, priority order, handlers that expire,
 * a handler that unsubscribes during dispatch, dispatch to super types, and child buses. Each test
 * builds its own buses and records what the handlers receive in lists, so the asserted list order
 * is the order of dispatch.
 */
package flare.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EventBusTest {
    interface Marker {
    }

    static class Base {
    }

    static final class Sub extends Base implements Marker {
    }

    @Test
    void subscribePostAndUnsubscribe() {
        final EventBus<Object> bus = EventBus.create();
        final List<String> got = new ArrayList<>();
        final EventSubscriber<String> subscriber = EventSubscriber.of(String.class, got::add);
        bus.subscribe(subscriber);
        bus.post("a");
        // An Integer is not a String, so this post reaches no subscriber and adds nothing between
        // "a" and "b".
        bus.post(1);
        bus.post("b");
        assertEquals(List.of("a", "b"), got);
        bus.unsubscribe(subscriber);
        bus.post("c");
        assertEquals(List.of("a", "b"), got);
    }

    @Test
    void higherPriorityRunsFirst() {
        final EventBus<Object> bus = EventBus.create();
        final List<Integer> order = new ArrayList<>();
        for (final int priority : new int[]{1, 10, -3, 5}) {
            // Each lambda captures its own loop value, so the recorded numbers show the order of
            // dispatch; descending priority gives 10, 5, 1, -3.
            bus.subscribe(new EventSubscriber<>(String.class, EventHandler.of($ -> order.add(priority)), priority));
        }
        bus.post("event");
        assertEquals(List.of(10, 5, 1, -3), order);
    }

    @Test
    void expiredHandlerIsRemovedAfterItsEvent() {
        final EventBus<Object> bus = EventBus.create();
        final List<String> got = new ArrayList<>();
        // The handler records "a" and then returns EXPIRED, so it is gone before "b" is posted.
        bus.subscribe(new EventSubscriber<>(String.class, EventHandler.withResult(got::add, EventHandler.Result.EXPIRED), 0));
        bus.post("a");
        bus.post("b");
        assertEquals(List.of("a"), got);
    }

    @Test
    void handlerUnsubscribingDuringDispatchDoesNotSkipTheOthers() {
        final EventBus<Object> bus = EventBus.create();
        final List<String> got = new ArrayList<>();
        // A one-element array lets the lambda refer to the subscriber it belongs to, which a plain
        // local could not do while that subscriber is still being built.
        final EventSubscriber<?>[] first = new EventSubscriber<?>[1];
        // Priority 2 makes this handler run first, so it removes itself while the other two are
        // still waiting in the same dispatch.
        first[0] = new EventSubscriber<>(String.class, EventHandler.of($ -> bus.unsubscribe(first[0])), 2);
        bus.subscribe(first[0]);
        bus.subscribe(new EventSubscriber<>(String.class, EventHandler.of(e -> got.add("second")), 1));
        bus.subscribe(new EventSubscriber<>(String.class, EventHandler.of(e -> got.add("third")), 0));
        bus.post("event");
        assertEquals(List.of("second", "third"), got);
    }

    @Test
    void hierarchicalDispatchReachesSuperTypesUnlessTurnedOff() {
        final List<String> hierarchical = subscribeToHierarchy(EventBus.create(Object.class));
        // The false argument is expected to turn off dispatch to super types, so only the Sub
        // handler fires here.
        final List<String> exact = subscribeToHierarchy(EventBus.create(Object.class, false));
        final EventBus<Base> narrow = EventBus.create(Base.class);
        final List<String> narrowGot = new ArrayList<>();
        narrow.subscribe(Base.class, $ -> narrowGot.add("base"));
        // On a bus whose event type is Base, a Sub event is expected to reach the Base handler.
        narrow.post(new Sub());
        // Comparing as a set leaves the order among super types unchecked; the size check below
        // makes sure no handler ran twice.
        assertEquals(Set.of("sub", "base", "marker", "object"), Set.copyOf(hierarchical));
        assertEquals(4, hierarchical.size());
        assertEquals(List.of("sub"), exact);
        assertEquals(List.of("base"), narrowGot);
    }

    private static List<String> subscribeToHierarchy(final EventBus<Object> bus) {
        final List<String> got = new ArrayList<>();
        // Subscribe returns the bus, which lets the calls and the final post be chained.
        bus.subscribe(Sub.class, $ -> got.add("sub"))
                .subscribe(Base.class, $ -> got.add("base"))
                .subscribe(Marker.class, $ -> got.add("marker"))
                .subscribe(Object.class, $ -> got.add("object"))
                .post(new Sub());
        return got;
    }

    @Test
    void childBusesGetTheEventsTheirTypeAccepts() {
        final EventBus<Object> parent = EventBus.create();
        final EventBus<String> strings = EventBus.create(String.class);
        final EventBus<Integer> integers = EventBus.create(Integer.class);
        final List<Object> got = new ArrayList<>();
        // One child is active before it is added, the other becomes active after.
        strings.subscribe(String.class, got::add);
        parent.addChild(strings).addChild(integers);
        integers.subscribe(Integer.class, got::add);
        assertEquals(Optional.of(parent), strings.parent());
        assertEquals(Set.of(strings, integers), parent.children());

        parent.post("a");
        parent.post(1);
        // The parent accepts a Double, but neither child's type does, so nothing is recorded.
        parent.post(2.0);
        assertEquals(List.of("a", 1), got);

        // Once removed, the child no longer receives the parent's events, and its parent link is
        // cleared.
        parent.removeChild(strings);
        parent.post("b");
        assertEquals(List.of("a", 1), got);
        assertTrue(strings.parent().isEmpty());
    }
}
