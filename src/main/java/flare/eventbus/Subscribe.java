package flare.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as being a receiver for a particular type of event.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    /**
     * Gets the priority of this listener.
     *
     * <p> This value is only relevant when compared to the priority of other listeners
     * defined on the same event type and event bus.
     *
     * @return the priority of the subscriber.
     */
    int priority() default 0;

    /**
     * When true, the handler is skipped for cancelled events.
     */
    boolean ignoreCancelled() default true;

    /**
     * The number of calls to be executed before gets removed, &lt;=0 indicates an unlimited number of calls
     */
    int expirationCount() default 0;
}
