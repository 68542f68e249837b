package com.elnotro.biscate.data

object ApiConfig {
    /** Current environment. The emulator reaches the host machine on 10.0.2.2. */
    var stage: Stage = Stage.PRODUCTION

    /** Runtime server override; takes precedence over [stage] when set. */
    var serverOverride: String? = null

    const val LAN_HOST = ""

    fun getBaseUrl(): String = serverOverride?.trimEnd(*charArrayOf()) ?: when (stage) {
        Stage.LOCAL -> "http://10.0.2.2:8080"
        Stage.LAN -> "http://192.168.1.204:8080"
        Stage.PRODUCTION -> "https://api.taskhub.example"
    }

    fun getApiBaseUrl(): String = "${getBaseUrl().trimEnd(*charArrayOf())}/api/v2"

    /**
     * Where the identity server lives: the production host in production,
     * the LAN address for every other stage.
     */
    fun getIdentityBaseUrl(): String = serverOverride?.trimEnd(*charArrayOf()) ?: when (stage) {
        Stage.PRODUCTION -> "https://api.taskhub.example"
        else -> "http://192.168.1.204:8080"
    }

    const val CLIENT_ID = "biscate-android"
    const val REDIRECT_URI = "biscate://auth/callback"
    private const val SCOPE = "openid email"

    /** Authorization URL for the OAuth login, with the PKCE [codeChallenge] (S256). */
    fun getAuthorizeUrl(codeChallenge: String): String =
        "${getIdentityBaseUrl()}/authorize" +
            "?response_type=code" +
            "&client_id=$CLIENT_ID" +
            "&redirect_uri=$REDIRECT_URI" +
            "&scope=${SCOPE.replace(" ", "%20")}" +
            "&code_challenge=$codeChallenge" +
            "&code_challenge_method=S256"

    fun getTermsUrl(): String = "${getIdentityBaseUrl()}/legal/termos.md"
    fun getGuidelinesUrl(): String = "${getIdentityBaseUrl()}/legal/comunidade.md"
    fun getPrivacyUrl(): String = "${getIdentityBaseUrl()}/legal/privacidade.md"
}
