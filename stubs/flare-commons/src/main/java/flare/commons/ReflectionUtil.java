// Stand-in for the maker's flare-commons library: only the member that flare.eventbus calls.
package flare.commons;

import com.google.common.reflect.TypeToken;

import java.util.stream.Stream;

public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    /**
     * Every super class and interface of the class, without the class itself, each once, every
     * subtype before its own super types.
     */
    public static <T> Stream<Class<? super T>> traverseSuperTypes(final Class<T> clazz) {
        // The raw types come subtypes first, starting with the class itself.
        return TypeToken.of(clazz).getTypes().rawTypes().stream().skip(1);
    }
}
