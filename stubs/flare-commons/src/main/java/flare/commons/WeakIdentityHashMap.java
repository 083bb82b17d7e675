// Stand-in for the maker's flare-commons library: only the member that flare.eventbus calls.
package flare.commons;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.MapMaker;

import java.util.Map;

/**
 * A map whose keys are held weakly and compared by identity.
 */
public final class WeakIdentityHashMap<K, V> extends ForwardingMap<K, V> {
    private final Map<K, V> delegate = new MapMaker().weakKeys().makeMap();

    @Override
    protected Map<K, V> delegate() {
        return delegate;
    }
}
