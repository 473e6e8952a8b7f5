/*
 * Wraps the server's JSON reply with a success flag set by whoever builds it; getRawAnswer
 * serializes the held object again rather than returning the received text.
 */
package games.my.mrgs.billing.internal;

import org.json.JSONObject;

public final class ServerAnswer {
    private final JSONObject json;
    private final boolean success;

    public ServerAnswer(JSONObject json, boolean success) {
        this.json = json;
        this.success = success;
    }

    public JSONObject getJson() {
        return json;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The sku the server names; empty when it names none. */
    public String getSku() {
        return json.optString("sku");
    }

    public String getRawAnswer() {
        return json.toString();
    }
}
