/*
 * Caches, for each class, the array of super types produced by ReflectionUtil.traverseSuperTypes,
 * and shares one cache through INSTANCE. Lookups read the cache without locking. A miss goes to a
 * synchronized method that checks the cache again before computing, so concurrent misses for one
 * class compute its array once.
 */
package flare.eventbus;

import flare.commons.ReflectionUtil;
import flare.commons.WeakIdentityHashMap;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class CachedClassHierarchyService implements ClassHierarchyService {
    static final CachedClassHierarchyService INSTANCE = new CachedClassHierarchyService();

    /**
     * A map of superTypes for each class.
     */
    private final AtomicReference<Map<Class<?>, Class<?>[]>> map = new AtomicReference<>(new WeakIdentityHashMap<>());

    private CachedClassHierarchyService() {
    }

    @Override
    public <T> Class<? super T>[] superTypesOf(final Class<T> clazz) {
        final var map = this.map.get();
        final var superTypes = (Class<? super T>[]) map.get(clazz);
        return superTypes == null ? updateSuperTypes(clazz) : superTypes;
    }

    private synchronized <T> Class<? super T>[] updateSuperTypes(final Class<T> clazz) {
        final var map = this.map.get();
        // This second lookup finds a result that another thread stored while this one was waiting
        // for the lock.
        Class<? super T>[] superTypes = (Class<? super T>[]) map.get(clazz);
        if (superTypes != null) {
            return superTypes;
        }
        // EventBusImpl.post walks this array in order, so the order set by traverseSuperTypes
        // decides the dispatch order.
        superTypes = ReflectionUtil.traverseSuperTypes(clazz).toArray(Class[]::new);
        map.put(clazz, superTypes);
        this.map.lazySet(map);
        return superTypes;
    }
}
