/*
 * Keeps the user's chosen app language in private shared preferences and produces contexts whose
 * resources resolve in that language. Every read and write goes through normalize, so only "ru" or
 * "en" is ever stored or returned. localized falls back to the caller's context when no valid
 * choice is stored, and string resolves one resource through it.
 */
package me.bridadex.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object AppLocale {
    private const val PREFS = "bridadex.locale"
    private const val KEY = "locale"
    private val supported = setOf("ru", "en")

    /**
     * Keeps only the primary subtag: " EN-us " becomes "en-us", then "en", which is accepted,
     * while "pt_BR" reduces to "pt" and yields null.
     */
    fun normalize(raw: String?): String? =
        raw?.trim()
            ?.lowercase()
            ?.substringBefore('-')
            ?.substringBefore('_')
            ?.takeIf { it in supported }

    /**
     * An unsupported or null code returns false without writing, so any earlier choice stays in
     * place.
     */
    fun set(context: Context, raw: String?): Boolean {
        val locale = normalize(raw) ?: return false
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, locale)
            .apply()
        return true
    }

    /**
     * Normalizing again on read turns any stored value outside the supported set into null.
     */
    fun current(context: Context): String? =
        normalize(context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null))

    fun localized(context: Context): Context {
        val tag = current(context) ?: return context
        val locale = Locale.forLanguageTag(tag)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        // Layout direction is set from the same locale so mirrored layouts follow the language.
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * Builds a fresh configuration context on every call.
     */
    fun string(context: Context, resId: Int, vararg formatArgs: Any): String =
        localized(context).getString(resId, *formatArgs)
}
