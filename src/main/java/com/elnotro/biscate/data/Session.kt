package com.elnotro.biscate.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Persists the authenticated session (access token + identity claims from
 * /userinfo) in SharedPreferences.
 */
object Session {

    private const val PREFS = "biscate.session"
    private const val KEY_TOKEN = "token"
    private const val KEY_ID = "id"
    private const val KEY_EMAIL = "email"
    private const val KEY_NAME = "name"
    private const val KEY_ROLE = "role"
    private const val KEY_KYC = "kyc"
    /** PKCE verifier of the sign-in in progress, kept until its code comes back. */
    private const val KEY_VERIFIER = "pkce_verifier"

    /** Stored backend URL override. */
    private const val KEY_SERVER = "server"

    fun token(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun isLoggedIn(context: Context): Boolean = token(context) != null

    fun user(context: Context): User? {
        val prefs = prefs(context)
        val id = prefs.getString(KEY_ID, null) ?: return null
        return User(
            id = id,
            email = prefs.getString(KEY_EMAIL, "") ?: "",
            name = prefs.getString(KEY_NAME, "") ?: "",
            role = prefs.getString(KEY_ROLE, "tasker") ?: "",
            kyc = prefs.getString(KEY_KYC, "none") ?: "",
            rating = 0.0,
        )
    }

    fun saveAuth(context: Context, token: String, claims: JSONObject) =
        save(context, token, claims)

    /**
     * Starts a PKCE (S256) sign-in: stores a fresh random verifier for [exchangeCode] and returns
     * its challenge for the authorize URL.
     */
    fun newCodeChallenge(context: Context): String {
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        val verifier = Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, flags)
        prefs(context).edit().putString(KEY_VERIFIER, verifier).apply()
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()), flags)
    }

    /**
     * Completes the authorization code login: swaps [code] and the PKCE verifier for an access
     * token at the identity server's /oauth/token (public client, no secret),
     * then fetches /userinfo for the identity claims and persists the session.
     */
    fun exchangeCode(context: Context, code: String, onDone: (Boolean) -> Unit) {
        val base = ApiConfig.getIdentityBaseUrl().trimEnd(*charArrayOf())
        val body = JSONObject()
            .put("grant_type", "authorization_code")
            .put("code", code)
            .put("client_id", ApiConfig.CLIENT_ID)
            .put("redirect_uri", ApiConfig.REDIRECT_URI)
            .put("code_verifier", prefs(context).getString(KEY_VERIFIER, null))
            .toString()
        ApiClient.post("$base/oauth/token", body, token = null) { result ->
            result.onSuccess { raw ->
                val accessToken = JSONObject(raw).getString("access_token")
                ApiClient.get("$base/userinfo", accessToken) { info ->
                    info.onSuccess { userinfo ->
                        save(context, accessToken, JSONObject(userinfo))
                        onDone(true)
                    }.onFailure {
                        Log.e("BiscateAuth", "userinfo failed: ${it.message}", it)
                        onDone(false)
                    }
                }
            }.onFailure {
                Log.e("BiscateAuth", "token exchange failed: ${it.message}", it)
                onDone(false)
            }
        }
    }

    private fun save(context: Context, token: String, claims: JSONObject) {
        val name = claims.optString("name").ifBlank {
            listOf(claims.optString("given_name"), claims.optString("family_name"))
                .filter { it.isNotBlank() }
                .joinToString(" ")
        }
        prefs(context).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_ID, claims.optString("sub"))
            .putString(KEY_EMAIL, claims.optString("email"))
            .putString(KEY_NAME, name)
            .putString(KEY_ROLE, claims.optString("role", "tasker"))
            .putString(KEY_KYC, claims.optString("kyc", "none"))
            .apply()
    }

    /** Drops the sign-in; the saved server is a device setting and stays. */
    fun clear(context: Context) {
        prefs(context).edit().apply {
            listOf(KEY_TOKEN, KEY_ID, KEY_EMAIL, KEY_NAME, KEY_ROLE, KEY_KYC).forEach { remove(it) }
            apply()
        }
    }

    /** Stored server URL override, or null if none is set. */
    fun server(context: Context): String? = prefs(context).getString(KEY_SERVER, null)

    fun setServer(context: Context, url: String?) {
        prefs(context).edit().apply {
            if (url.isNullOrBlank()) remove(KEY_SERVER) else putString(KEY_SERVER, url.trim())
            apply()
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
