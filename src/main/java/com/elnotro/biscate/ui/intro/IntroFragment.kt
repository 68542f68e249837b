/*
 * Sign-in screen with two routes. The login and signup buttons open the authorization page in a
 * browser, and the result comes back to IntroActivity. The Google button runs Google Sign-In,
 * sends the ID token through AuthRepository.google, stores the returned token and a profile in
 * Session, then opens MainActivity. A long-press on the wordmark edits the backend address;
 * afterwards the legal links are rebuilt, since their URLs come from ApiConfig. The view binding
 * is valid only between onCreateView and onDestroyView.
 */
package com.elnotro.biscate.ui.intro

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.elnotro.biscate.R
import com.elnotro.biscate.data.ApiConfig
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.data.repo.AuthRepository
import com.elnotro.biscate.databinding.FragmentIntroBinding
import com.elnotro.biscate.ui.MainActivity
import org.json.JSONObject

class IntroFragment : Fragment() {

    private var _binding: FragmentIntroBinding? = null
    /**
     * Throws if used outside the view lifecycle, when _binding is null.
     */
    private val binding get() = requireNotNull(_binding)
    private var googleClient: GoogleSignInClient? = null

    /**
     * Registered as a property initializer, so it exists before the fragment is started, as the
     * Activity Result API requires.
     */
    private val googleLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val task = GoogleSignIn.getSignedInAccountFromIntent(res.data)
            try {
                // getResult throws ApiException when sign-in did not succeed; the catch below
                // handles it.
                val account = task.getResult(ApiException::class.java)
                val idToken = account.idToken
                // Without an ID token there is nothing to send to the server, so the attempt ends
                // with a failure toast.
                if (idToken.isNullOrBlank()) { toast(R.string.auth_google_failed); return@registerForActivityResult }
                AuthRepository.google(idToken) { r ->
                    activity?.runOnUiThread {
                        r.onSuccess { body ->
                            val token = body.optString("access_token")
                            val user = body.optJSONObject("user") ?: JSONObject()
                            if (token.isBlank()) { toast(R.string.auth_google_failed); return@runOnUiThread }
                            // Builds the stored profile from the server's user object, renaming id
                            // to sub; missing fields become empty strings through optString.
                            val profile = JSONObject()
                                .put("sub", user.optString("id"))
                                .put("email", user.optString("email"))
                                .put("name", user.optString("name"))
                                .put("role", user.optString("role"))
                                .put("kyc", user.optString("kyc"))
                            Session.saveAuth(requireContext(), token, profile)
                            startActivity(Intent(requireContext(), MainActivity::class.java))
                            // Finishes the hosting activity so the intro is not left under the
                            // feed.
                            requireActivity().finish()
                        }.onFailure { toast(R.string.auth_google_failed) }
                    }
                }
            } catch (e: ApiException) {
                // A user cancelling the Google picker gets no toast; every other error code does.
                if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    toast(R.string.auth_google_failed)
                }
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentIntroBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.loginButton.setOnClickListener { openIdentity() }
        binding.signupButton.setOnClickListener { openIdentity() }
        binding.googleButton.setOnClickListener { signInWithGoogle() }
        bindLegalText()
        applyInsets()

        // Configuração rápida do servidor (long-press no wordmark).
        binding.wordmark.setOnLongClickListener { askServer(); true }
    }

    private fun applyInsets() {
        // Read once; the listener adds them to the current bar sizes each time insets change and
        // passes the insets on unconsumed.
        val gutter = resources.getDimensionPixelSize(R.dimen.gutter)
        val logoTop = resources.getDimensionPixelSize(R.dimen.logo_top)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Afasta o logo da barra de status.
            binding.wordmark.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                // For example, a 24 px status bar plus a 32 px logo_top gives a 56 px top margin.
                topMargin = bars.top + logoTop
            }
            // Folga inferior: reserva a área da barra/gestos.
            binding.footer.setPadding(gutter, gutter, gutter, bars.bottom + gutter)
            insets
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not hold on to a destroyed view hierarchy.
        _binding = null
    }

    /**
     * Prefilled with the current base URL. A blank entry clears the override in both Session
     * storage and ApiConfig by passing null, and the toast then shows whichever base URL results.
     */
    private fun askServer() {
        val input = android.widget.EditText(requireContext()).apply {
            setText(ApiConfig.getBaseUrl())
            hint = "http://192.168.1.204:8080"
            setSelection(text.length)
        }
        com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle("Servidor")
            .setMessage("Endereço do backend (mesma rede Wi-Fi do PC).")
            .setView(input)
            .setPositiveButton("Guardar") { _, _ ->
                val url = input.text.toString().trim()
                Session.setServer(requireContext(), url.ifBlank { null })
                ApiConfig.serverOverride = url.ifBlank { null }
                // The legal URLs depend on the server, so the links are rebuilt.
                bindLegalText()
                Toast.makeText(requireContext(), "Servidor: " + ApiConfig.getBaseUrl(), Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun openIdentity() {
        // Abre a página de autorização; o regresso chega via biscate://auth?code=…,
        // tratado em IntroActivity (handleAuthCallback).
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ApiConfig.getAuthorizeUrl(Session.newCodeChallenge(requireContext()))))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Throws ActivityNotFoundException when no app can open the authorize URL; the user is
        // told sign-in is unavailable.
        try {
            startActivity(intent)
        } catch (ignored: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.auth_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    private fun signInWithGoogle() {
        // A blank web client id means Google sign-in is not configured, so it stops before
        // building a client.
        val webClientId = getString(R.string.default_web_client_id)
        if (webClientId.isBlank()) { toast(R.string.auth_google_unavailable); return }
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()
        // A new client is built on each tap from the current options.
        googleClient = GoogleSignIn.getClient(requireContext(), options)
        try {
            // Any failure to launch the sign-in intent is reported as unavailable rather than
            // crashing.
            googleLauncher.launch(googleClient!!.signInIntent)
        } catch (e: Exception) {
            toast(R.string.auth_google_unavailable)
        }
    }

    private fun toast(@StringRes resId: Int) {
        Toast.makeText(requireContext(), resId, Toast.LENGTH_LONG).show()
    }

    /**
     * Liga cada documento legal ao URL correspondente, abrindo-o num browser.
     */
    private fun bindLegalText() {
        // Each label is found by its first occurrence in the localized text; a label missing from
        // the string is skipped, so that phrase stays plain text.
        val full = getString(R.string.intro_legal)
        val span = SpannableString(full)
        fun link(label: String, url: String) {
            val start = full.indexOf(label)
            if (start < 0) return
            val end = start + label.length
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The underline is added separately so the linked phrases look like links.
            span.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        link("Termos e Condições", ApiConfig.getTermsUrl())
        link("Regras da Comunidade", ApiConfig.getGuidelinesUrl())
        link("Política de Privacidade", ApiConfig.getPrivacyUrl())
        binding.legalText.text = span
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        binding.legalText.movementMethod = LinkMovementMethod.getInstance()
        binding.legalText.isClickable = true
    }
}
