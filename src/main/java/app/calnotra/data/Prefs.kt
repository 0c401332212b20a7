/*
 * Stores the signed-in token, the email, the current chat id, the server, the model and recently
 * opened PDFs as strings in one private SharedPreferences file. Writes use apply, so they return
 * at once. recents is a JSON list that each helper below rewrites whole.
 */
package app.calnotra.data

import android.content.Context
import app.calnotra.BuildConfig
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** The app's settings, sign-in and recents, kept in SharedPreferences. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("calnotra", Context.MODE_PRIVATE)

    private fun text(key: String) = sp.getString(key, null)
    /**
     * A null value removes the key, so setting token to null reads back as null.
     */
    private fun put(key: String, value: String?) = sp.edit().putString(key, value).apply()

    var token: String?
        get() = text("token")
        set(v) = put("token", v)
    var captureSessionId: String?
        get() = text("captureSessionId")
        set(v) = put("captureSessionId", v)
    var email: String?
        get() = text("email")
        set(v) = put("email", v)

    /** Trimmed and without a trailing slash, so paths can be appended. */
    var server: String
        get() = text("server") ?: BuildConfig.DEFAULT_SERVER
        set(v) = put("server", v.trim().trimEnd('/'))

    /** "" asks for the server's default model. */
    var model: String
        get() = text("model") ?: ""
        set(v) = put("model", v)

    /** Newest first, each uri once. */
    var recents: List<RecentPdf>
        get() = text("recents")?.let { runCatching { Json.decodeFromString<List<RecentPdf>>(it) }.getOrNull() } ?: emptyList()
        /**
         * The getter treats an unreadable saved list as empty instead of throwing, and only the
         * helpers in this class can write the list.
         */
        private set(v) = put("recents", Json.encodeToString(v))

    fun touchRecent(uri: String, title: String) {
        // The saved page is looked up before the old entry is filtered out, so reopening keeps it:
        // [B, A at page 5] becomes [A at page 5, B].
        recents = listOf(RecentPdf(uri, title, lastPageFor(uri))) + recents.filter { it.uri != uri }
    }

    fun lastPageFor(uri: String): Int = recents.firstOrNull { it.uri == uri }?.page ?: 0

    fun removeRecent(uri: String) {
        recents = recents.filter { it.uri != uri }
    }

    fun updateRecentPage(uri: String, page: Int) {
        // A uri that is not in the list changes nothing.
        recents = recents.map { if (it.uri == uri) it.copy(page = page) else it }
    }
}
