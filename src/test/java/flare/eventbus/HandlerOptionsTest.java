/*
 * Tests the options that EventHandler.Builder and the Subscribe annotation add: skipping cancelled
 * events, filters, call limits, expiring on a condition, and the priorities of annotated methods.
 * Note is a cancellable event. Listener holds methods that should be subscribed next to methods
 * that should be left out. The subscribe helper registers a priority-0 handler on the shared bus
 * that records each note's text.
 */
package flare.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HandlerOptionsTest {
    public static final class Note implements Cancellable {
        final String text;
        /**
         * Starts false; cancel sets it to true, and nothing sets it back.
         */
        private boolean cancelled;

        Note(final String text) {
            this.text = text;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    public static final class Listener {
        final List<String> calls = new ArrayList<>();

        @Subscribe(priority = 1)
        public void low(final Note note) {
            calls.add("low " + note.text);
        }

        @Subscribe(priority = 9)
        public void high(final Note note) {
            calls.add("high " + note.text);
        }

        @Subscribe(priority = -1, expirationCount = 1)
        public void once(final Note note) {
            calls.add("once " + note.text);
        }

        @Subscribe(priority = -2, ignoreCancelled = false)
        public void always(final Note note) {
            calls.add("always " + note.text);
        }

        @Subscribe
        public void number(final Integer number) {
            calls.add("number " + number);
        }

        /**
         * With two parameters, this method is expected to be left out.
         */
        @Subscribe
        public void pair(final Note first, final Note second) {
            calls.add("pair");
        }

        /**
         * This method has no annotation, so it is never subscribed.
         */
        public void plain(final Note note) {
            calls.add("plain");
        }
    }

    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * bus.
     */
    private final EventBus<Object> bus = EventBus.create();

    private List<String> subscribe(final EventHandler.Builder<Note> options) {
        final List<String> got = new ArrayList<>();
        bus.subscribe(new EventSubscriber<>(Note.class, options.build(note -> got.add(note.text)), 0));
        return got;
    }

    private void post(final String... texts) {
        for (final String text : texts) {
            bus.post(new Note(text));
        }
    }

    @Test
    void cancelledEventsAreSkippedUnlessTurnedOff() {
        final List<String> byDefault = subscribe(EventHandler.builder());
        final List<String> all = subscribe(EventHandler.<Note>builder().ignoreCancelled(false));
        final Note note = new Note("cancelled");
        note.cancel();
        bus.post(note);
        assertEquals(List.of(), byDefault);
        assertEquals(List.of("cancelled"), all);
    }

    @Test
    void everyFilterMustAccept() {
        final List<String> got = subscribe(EventHandler.<Note>builder()
                .filter(note -> note.text.startsWith("a"))
                .filter(note -> note.text.length() > 1));
        // "ab" passes both filters; "a" fails the length check and "bb" fails the prefix check.
        post("ab", "a", "bb");
        assertEquals(List.of("ab"), got);
    }

    @Test
    void expirationCountLimitsCallsAndZeroMeansNoLimit() {
        // The count of 2 falls to 1 after "a" and to 0 after "b", which returns EXPIRED, so "c" is
        // never delivered.
        final List<String> twice = subscribe(EventHandler.<Note>builder().expirationCount(2));
        final List<String> unlimited = subscribe(EventHandler.<Note>builder().expirationCount(0));
        post("a", "b", "c");
        assertEquals(List.of("a", "b"), twice);
        assertEquals(List.of("a", "b", "c"), unlimited);
    }

    @Test
    void expireWhenRemovesTheHandlerAtTheFirstMatch() {
        // The expiry check runs before the handler, so "stop" is not recorded and the handler is
        // gone before "b".
        final List<String> got = subscribe(EventHandler.<Note>builder().expireWhen(note -> note.text.equals("stop")));
        post("a", "stop", "b");
        assertEquals(List.of("a"), got);
    }

    @Test
    void annotatedMethodsFollowTheirSubscribeAttributes() {
        final Listener listener = new Listener();
        // The same object subscribed twice is subscribed once.
        bus.subscribeAnnotated(listener).subscribeAnnotated(listener);
        post("a");
        final Note cancelled = new Note("b");
        cancelled.cancel();
        bus.post(cancelled);
        bus.post(7);
        // Priorities 9, 1, -1, -2 set the order for "a". The once method expires after one call.
        // Only always receives the cancelled "b". The Integer goes to number.
        assertEquals(List.of("high a", "low a", "once a", "always a", "always b", "number 7"), listener.calls);

        bus.unsubscribeAnnotated(listener);
        post("c");
        bus.post(8);
        // After unsubscribing, no method runs, so the count stays at the six calls from before.
        assertEquals(6, listener.calls.size());
    }

    @Test
    void narrowBusLeavesOutMethodsItCannotDispatch() {
        final Listener listener = new Listener();
        // An Integer is not a Note, so number is left out on a Note bus and only the four Note
        // methods run.
        EventBus.create(Note.class).subscribeAnnotated(listener).post(new Note("a"));
        assertEquals(List.of("high a", "low a", "once a", "always a"), listener.calls);
    }
}
