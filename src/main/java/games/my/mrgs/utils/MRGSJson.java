/*
 * Turns a string-keyed map into compact JSON text via org.json; MRGSTransferManager uses it for
 * request bodies.
 */
package games.my.mrgs.utils;

import java.util.Map;
import org.json.JSONObject;

public final class MRGSJson {
    private MRGSJson() {
    }

    /** The map as JSON text; nested maps and lists become JSON objects and arrays. */
    public static String stringWithMap(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }
}
