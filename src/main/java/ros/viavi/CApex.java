/*
 * Holds an id, host and name, plus a thread-safe map from a type string to the epoch-millisecond
 * time that type was last recorded.
 */
package ros.viavi;

import java.util.concurrent.ConcurrentHashMap;

public class CApex {
    public String id, host, name;
    public ConcurrentHashMap<String, Long> lastSeen;

    public CApex(String id, String host, String name) {
        this.lastSeen = new ConcurrentHashMap<>();
        this.id = id;
        this.host = host;
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public String getHost() {
        return this.host;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the live map, so callers' edits change this object's state.
     */
    public ConcurrentHashMap<String, Long> getLastSeen() {
        return this.lastSeen;
    }

    /**
     * Replaces any earlier time for the same type, keeping one latest timestamp per type.
     */
    public void updateLastSeen(String type) {
        this.lastSeen.put(type, System.currentTimeMillis());
    }


}
