package flare.eventbus;

/**
 * Supplies the super types used when an event is dispatched hierarchically.
 */
public interface ClassHierarchyService {
    /**
     * Returns the shared {@link ClassHierarchyService} that caches the super types of each class.
     */
    static ClassHierarchyService cached() {
        // Shared singleton, so every bus reuses one cache.
        return CachedClassHierarchyService.INSTANCE;
    }

    <T> Class<? super T>[] superTypesOf(Class<T> clazz);
}
