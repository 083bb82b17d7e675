package flare.eventbus;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * The handler made by {@link EventHandler.Builder}; a null count means no limit and null filters
 * mean none.
 */
record BuiltEventListener<T>(
        boolean ignoreCancelled,
        @Nullable AtomicInteger expirationCount,
        @Nullable Predicate<T> expireWhen,
        @Nullable Predicate<T>[] filters,
        Consumer<T> handler
) implements EventHandler<T> {
    @Override
    public Result handle(final T event) {
        // Only events that implement Cancellable can be skipped as cancelled.
        if (ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            return Result.INVALID;
        }
        if (filters != null) {
            // Every filter must accept, and the first rejection ends the check before the handler
            // runs.
            for (int i = 0; i < filters.length; i++) {
                if (!filters[i].test(event)) {
                    return Result.INVALID;
                }
            }
        }
        // This is tested before the handler, so the matching event itself is not handled.
        if (expireWhen != null && expireWhen.test(event)) {
            return Result.EXPIRED;
        }
        // With a count of 2, the second call brings it to 0 and expires the handler.
        handler.accept(event);
        // The call that counts the limit down to zero is the last one.
        return expirationCount != null && expirationCount.decrementAndGet() <= 0 ? Result.EXPIRED : Result.SUCCESS;
    }
}
