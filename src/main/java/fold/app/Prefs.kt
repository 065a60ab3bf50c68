/*
 * Stores the app's user settings as typed properties over one private SharedPreferences file named
 * "fold". Each getter reads the stored key or falls back to a fixed default. Each setter writes
 * through apply(), so the new value is readable at once while the disk write happens in the
 * background.
 */
package fold.app

import android.content.Context
import android.content.SharedPreferences
import fold.core.Profile

class Prefs(ctx: Context) {
    private val p = ctx.getSharedPreferences("fold", Context.MODE_PRIVATE)

    var night: Boolean
        get() = p.getBoolean("night", false)
        set(v) = p.edit().putBoolean("night", v).apply()

    /**
     * Only the profile's name is stored; turning that string back into a Profile, including when
     * the key is absent, is left to Profile.parse.
     */
    var profile: Profile
        get() = Profile.parse(p.getString("profile", null))
        set(v) = p.edit().putString("profile", v.name).apply()

    var metric: Boolean
        get() = p.getBoolean("metric", false)
        set(v) = p.edit().putBoolean("metric", v).apply()

    /** Enabled profiles. Defaults to FAST, BACKROADS and RIDE; never empty. */
    var modes: Set<Profile>
        get() {
            // A missing key, meaning the set was never saved, gives the three defaults.
            val stored = p.getStringSet("modes", null)
                ?: return setOf(Profile.FAST, Profile.BACKROADS, Profile.RIDE)
            // Stored names that no longer match a Profile constant are dropped; for example,
            // {"FAST", "OLD"} reads back as {FAST}. If none survive, FAST alone is returned.
            return stored.mapNotNull { runCatching { Profile.valueOf(it) }.getOrNull() }
                .toSet().ifEmpty { setOf(Profile.FAST) }
        }
        set(v) = p.edit().putStringSet("modes", v.map { it.name }.toSet()).apply()

    var sound: Boolean
        get() = p.getBoolean("sound", false)
        set(v) = p.edit().putBoolean("sound", v).apply()

    /** Pinned screen orientation (ActivityInfo value); -1 leaves it unspecified. */
    var orientation: Int
        get() = p.getInt("orientation", android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        set(v) = p.edit().putInt("orientation", v).apply()

    /**
     * Writing null removes the key, so the getter returns null again.
     */
    var folder: String?
        get() = p.getString("folder", null)
        set(v) = p.edit().putString("folder", v).apply()
}
