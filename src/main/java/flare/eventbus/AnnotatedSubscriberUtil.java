package flare.eventbus;

import com.esotericsoftware.reflectasm.MethodAccess;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Turns the public {@link Subscribe} methods of an object into subscribers.
 */
final class AnnotatedSubscriberUtil {
    private AnnotatedSubscriberUtil() {
    }

    /**
     * Methods without the annotation, without exactly one parameter, or whose parameter type the
     * bus's event type does not accept are left out.
     */
    static <T> Stream<EventSubscriber<? extends T>> findAnnotatedSubscribers(final Object obj, final Class<T> eventType) {
        // getMethods lists only public methods, inherited ones included, so non-public handlers
        // are never found. A parameter the bus type does not accept, such as Integer on a Note
        // bus, is skipped.
        final Method[] methods = Arrays.stream(obj.getClass().getMethods())
                .filter(method -> method.isAnnotationPresent(Subscribe.class)
                        && method.getParameterCount() == 1
                        && eventType.isAssignableFrom(method.getParameterTypes()[0]))
                .toArray(Method[]::new);
        // When no method qualifies, no MethodAccess is generated.
        if (methods.length == 0) {
            return Stream.empty();
        }
        // Generated once per object, so events invoke the methods without reflection.
        final MethodAccess access = MethodAccess.get(obj.getClass());
        return Arrays.stream(methods)
                .map(method -> subscriberOf(obj, access, method, method.getParameterTypes()[0].asSubclass(eventType)));
    }

    private static <E> EventSubscriber<E> subscriberOf(final Object obj, final MethodAccess access,
                                                       final Method method, final Class<E> parameterType) {
        final Subscribe subscribe = method.getAnnotation(Subscribe.class);
        // The parameter type picks the right overload when several methods share a name.
        final int index = access.getIndex(method.getName(), parameterType);
        final EventHandler<E> handler = EventHandler.<E>builder()
                .ignoreCancelled(subscribe.ignoreCancelled())
                .expirationCount(subscribe.expirationCount())
                .build(event -> access.invoke(obj, index, event));
        return new EventSubscriber<>(parameterType, handler, subscribe.priority());
    }
}
