/*
 * A handler returns a Result for each event. of and withResult wrap a Consumer so it returns a
 * fixed result, SUCCESS in the case of of. Builder gathers filters, the cancelled-event setting
 * and the expiry conditions and passes them to BuiltEventListener, which decides how they apply.
 */
package flare.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

@FunctionalInterface
public interface EventHandler<T> {
    Result handle(T event);

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    static <T> EventHandler<T> of(final Consumer<T> handler) {
        return withResult(handler, Result.SUCCESS);
    }

    static <T> EventHandler<T> withResult(final Consumer<T> handler, final Result result) {
        return event -> {
            handler.accept(event);
            return result;
        };
    }

    class Builder<T> {
        private final List<Predicate<T>> filters = new ArrayList<>();
        /**
         * Defaults to true when ignoreCancelled is never called.
         */
        private boolean ignoreCancelled = true;
        private int expirationCount;
        private Predicate<T> expireWhen;

        protected Builder() {
        }

        public Builder<T> filter(final Predicate<T> filter) {
            filters.add(filter);
            return this;
        }

        public Builder<T> ignoreCancelled(final boolean ignoreCancelled) {
            this.ignoreCancelled = ignoreCancelled;
            return this;
        }

        public Builder<T> expirationCount(final int expirationCount) {
            this.expirationCount = expirationCount;
            return this;
        }

        public Builder<T> expireWhen(final Predicate<T> expireWhen) {
            this.expireWhen = expireWhen;
            return this;
        }

        public EventHandler<T> build(final Consumer<T> handler) {
            // For example, an expirationCount of 3 becomes AtomicInteger(3), while 0 or less
            // becomes null; an empty filter list is passed as null.
            return new BuiltEventListener<>(
                    ignoreCancelled,
                    expirationCount > 0 ? new AtomicInteger(expirationCount) : null,
                    expireWhen,
                    filters.isEmpty() ? null : filters.toArray(Predicate[]::new),
                    handler
            );
        }
    }

    enum Result {
        /**
         * HashEventDispatcher removes a subscriber whose handler returns EXPIRED; SUCCESS and
         * INVALID keep it.
         */
        SUCCESS, INVALID, EXPIRED
    }
}
