/*
 * Holds the current user's id in a single instance for the whole process.
 */
package games.my.mrgs;

import games.my.mrgs.utils.optional.Optional;

/** The app's current user. */
public final class MRGSUsers {
    private static final MRGSUsers instance = new MRGSUsers();
    /**
     * Volatile so that an id set on one thread is seen by readers on others; null until setUserId
     * is called.
     */
    private volatile String currentUserId;

    private MRGSUsers() {
    }

    public static MRGSUsers getInstance() {
        return instance;
    }

    public void setUserId(String userId) {
        currentUserId = userId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        // Empty until setUserId is given a non-null id; setting null empties it again.
        return Optional.ofNullable(currentUserId);
    }
}
