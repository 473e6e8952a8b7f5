/*
 * Saves the pending tracking links as a JSON array of link and attempts objects in a private
 * SharedPreferences file, and reads them back.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the links that are still to be sent, with their attempts, across restarts. */
internal class AdTrackingLinkStorage {
    fun read(context: Context): List<AdTrackingLink> {
        // With nothing saved, the default "[]" parses to an empty list.
        val saved = JSONArray(preferences(context).getString(KEY, "[]"))
        return (0 until saved.length()).map {
            val item = saved.getJSONObject(it)
            // An entry missing link or attempts makes read throw JSONException.
            AdTrackingLink(item.getString("link"), item.getInt("attempts"))
        }
    }

    fun write(context: Context, links: List<AdTrackingLink>) {
        val saved = JSONArray()
        // Attempts are read once here, so later increments need another write.
        links.forEach { saved.put(JSONObject().put("link", it.link).put("attempts", it.attempts.get())) }
        // commit writes synchronously, and the whole list replaces what was saved; writing an
        // empty list clears it.
        preferences(context).edit().putString(KEY, saved.toString()).commit()
    }

    private fun preferences(context: Context) = context.getSharedPreferences("mrgs_ad_tracking_links", Context.MODE_PRIVATE)

    private companion object {
        const val KEY = "links"
    }
}
