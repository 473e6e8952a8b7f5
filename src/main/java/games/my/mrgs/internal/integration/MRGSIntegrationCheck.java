/*
 * Makes one instance per class through its no-argument constructor on first request and caches it
 * in a concurrent map, so every caller gets the same object.
 */
package games.my.mrgs.internal.integration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps one diagnostic object per class, made on first request. */
public final class MRGSIntegrationCheck {
    private static final Map<Class<?>, Object> diagnostics = new ConcurrentHashMap<>();

    private MRGSIntegrationCheck() {
    }

    public static <T> T getDiagnosticInfo(Class<T> type) {
        return type.cast(diagnostics.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // A failed construction stores nothing, so the next request tries again.
                throw new IllegalArgumentException("Cannot make " + key, e);
            }
        }));
    }
}
