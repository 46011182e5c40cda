/*
 * Unlocks the vault for an autofill request and returns one chosen login's credentials as the
 * activity result. onCreate reads the target field ids and the requesting domain or app package
 * from the intent, then starts either a biometric prompt or the master password form. Both unlock
 * paths end in loadLogins with a SecretKey. It decrypts every item, ranks matches and either
 * finishes at once or shows a pick list. finishWith wraps the chosen login in a FillResponse. The
 * Compose state fields (stage, error, busy, logins, matchCount) are written by these steps and
 * drive what Content draws.
 */
package com.ralmeria.securevault

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.autofill.Dataset
import android.service.autofill.FillResponse
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import androidx.activity.compose.setContent
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import javax.crypto.SecretKey
import kotlinx.coroutines.launch

/**
 * Full-screen unlock for autofill. Unlocks the vault (biometric or master password), decrypts the
 * password entries in-memory, lets the user choose one unless exactly one matches, and hands the
 * credentials back to the autofill service so the app that requested fill gets its password.
 */
class AutofillAuthActivity : FragmentActivity() {

    private val repo by lazy { VaultRepository(this) }
    /**
     * Target field ids for the username and password; either may be null, and finishWith then sets
     * no value for that field.
     */
    private var userId: AutofillId? = null
    private var passId: AutofillId? = null
    private var domain: String? = null
    private var pkg: String? = null

    /**
     * "unlock" has no branch of its own in Content and shows "Unlocking..." while the biometric
     * prompt is up.
     */
    private var stage by mutableStateOf("unlock") // unlock | password | pick
    private var error by mutableStateOf<String?>(null)
    private var busy by mutableStateOf(false)
    private var logins by mutableStateOf<List<Login>>(emptyList())
    private var matchCount by mutableStateOf(0)

    /**
     * Returns null when the extra is absent; API 33 and above use the typed overload, older
     * releases the deprecated untyped one.
     */
    private fun id(name: String): AutofillId? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(name, AutofillId::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra(name)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userId = id(EXTRA_USER_ID)
        passId = id(EXTRA_PASS_ID)
        domain = intent.getStringExtra(EXTRA_DOMAIN)
        pkg = intent.getStringExtra(EXTRA_PKG)

        setContent { MaterialTheme { Content() } }

        // On the biometric path stage stays "unlock" until a callback moves it to "password" or
        // loadLogins moves it to "pick".
        if (repo.biometricAvailable(this)) tryBiometric() else stage = "password"
    }

    private fun tryBiometric() {
        // Any exception while building the cipher becomes null, so a broken biometric key falls
        // back to the password form instead of crashing.
        val cipher = runCatching { repo.biometricDecryptCipher(this) }.getOrNull()
        if (cipher == null) { stage = "password"; return }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The vault key is unwrapped with the cipher the prompt authenticated, not the
                    // one created before it; if none comes back, the password form is shown.
                    val c = result.cryptoObject?.cipher ?: run { stage = "password"; return }
                    runCatching { repo.loadVaultKeyFromBiometric(this@AutofillAuthActivity, c) }
                        .onSuccess { loadLogins(it) }
                        .onFailure { stage = "password" }
                }
                // Tapping "Use master password" also arrives here, as does any cancel or lockout.
                // A failed fingerprint attempt is not handled, so the prompt stays open for
                // another try.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    stage = "password"
                }
            })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock SecureVault")
                .setNegativeButtonText("Use master password")
                .build(),
            BiometricPrompt.CryptoObject(cipher),
        )
    }

    private fun unlockWithPassword(pw: String) {
        // Password unlock is refused before any work when the repository reports no session. busy
        // is not set in that case.
        if (!repo.hasSession()) { error = "Open SecureVault and log in once first."; return }
        busy = true; error = null
        lifecycleScope.launch {
            // On success busy stays true because loadLogins takes over and clears it in its
            // finally block; only the failure path resets it here.
            try { loadLogins(repo.unlockVault(pw)) }
            catch (e: Exception) { error = e.message ?: "Could not unlock"; busy = false }
        }
    }

    private fun loadLogins(key: SecretKey) {
        busy = true
        lifecycleScope.launch {
            try {
                // Items that fail to decrypt or are not DecryptedPassword are dropped without an
                // error, so a single corrupt entry does not block the rest.
                val decrypted = repo.listItems().mapNotNull { item ->
                    val d = runCatching { repo.decrypt(item, key) }.getOrNull() as? DecryptedPassword
                    d?.let { Login(item.name, it.username, it.password, it.url) }
                }
                val matching = decrypted.filter { it.matches() }
                // Kept for the pick screen header, which picks between "Choose a login" and the
                // no-match message.
                matchCount = matching.size
                // Only a login whose own host matches fills at once; a match by name or app package waits for the user's pick.
                if (matching.size == 1 && matching[0].matches(byHost = true)) finishWith(matching[0]) else {
                    // Matches come first, then every other login in list order. For example, 5
                    // decrypted logins with 2 matches give a list of 5 with those 2 on top.
                    logins = matching + decrypted.filter { it !in matching }
                    stage = "pick"
                }
            } catch (e: Exception) {
                error = e.message ?: "Could not load the vault"
            } finally { busy = false }
        }
    }

    /** Host of a URL/domain, e.g. "https://www.spotify.com/x" -> "spotify.com". */
    private fun host(s: String): String =
        s.lowercase().substringAfter("://").substringBefore("/").substringBefore(":").removePrefix("www.")

    /**
     * With a domain, the login's URL host must equal it or be a parent or subdomain of it. For
     * example, domain "accounts.google.com" matches url "google.com". Otherwise, unless byHost is
     * set, the first label matches by name: for "m.spotify.com" the label is "spotify", found in a
     * name "Spotify Premium". With no domain, package words are used instead, and never when
     * byHost is set, so an app-only request never fills without a pick.
     */
    private fun Login.matches(byHost: Boolean = false): Boolean {
        val d = domain?.let { host(it) }
        if (!d.isNullOrEmpty()) {
            val lh = host(url)
            if (lh.isNotEmpty() && (lh == d || lh.endsWith(".$d") || d.endsWith(".$lh"))) return true
            // Labels of 2 characters or fewer are ignored, so a short label such as "co" cannot
            // match many names.
            val label = d.removePrefix("m.").substringBefore(".")
            if (!byHost && label.length > 2 && name.lowercase().contains(label)) return true
            return false
        }
        // For example, "com.spotify.music" yields ["spotify", "music"]: "com" is too short, and
        // the listed generic words are skipped.
        val words = pkg?.split('.')?.filter { it.length > 3 && it !in setOf("android", "mobile", "app", "katana", "google") } ?: emptyList()
        return !byHost && words.any { w -> name.lowercase().contains(w.lowercase()) || host(url).contains(w.lowercase()) }
    }

    /**
     * Reached either from loadLogins for a single host match or from a tapped card. The
     * RemoteViews text is the login name.
     */
    private fun finishWith(l: Login) {
        val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
            setTextViewText(android.R.id.text1, l.name)
        }
        val dataset = Dataset.Builder(presentation).apply {
            userId?.let { setValue(it, AutofillValue.forText(l.username)) }
            passId?.let { setValue(it, AutofillValue.forText(l.password)) }
        }.build()
        val response = FillResponse.Builder().addDataset(dataset).build()
        // The FillResponse travels under EXTRA_AUTHENTICATION_RESULT with RESULT_OK, so the
        // autofill framework applies the dataset to the requesting app.
        setResult(Activity.RESULT_OK, Intent().putExtra(android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT, response))
        finish()
    }

    @Composable
    private fun Content() {
        Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
            Text("SecureVault", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(12.dp))
            // The error and progress rows are drawn above whatever stage is active, so failures on
            // the pick screen are visible too.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error); Spacer(Modifier.height(8.dp)) }
            if (busy) { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()); Spacer(Modifier.height(8.dp)) }
            when (stage) {
                "password" -> {
                    // The typed password lives only while this branch is composed and is discarded
                    // once the stage changes.
                    var pw by remember { mutableStateOf("") }
                    OutlinedTextField(
                        value = pw, onValueChange = { pw = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Master password") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    Spacer(Modifier.height(12.dp))
                    // Disabled while busy so a second tap cannot start a parallel unlock.
                    Button(onClick = { unlockWithPassword(pw) }, modifier = Modifier.fillMaxWidth(),
                        enabled = pw.isNotEmpty() && !busy) { Text("Unlock") }
                }
                "pick" -> {
                    var q by remember { mutableStateOf("") }
                    Text(if (matchCount > 0) "Choose a login" else "No saved login matches this site. Choose one:",
                        style = MaterialTheme.typography.titleSmall)
                    OutlinedTextField(value = q, onValueChange = { q = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Search") }, singleLine = true)
                    // The filter is case-insensitive and keeps the ranked order; a blank query
                    // shows every login.
                    val shown = logins.filter { q.isBlank() || it.name.contains(q, true) || it.username.contains(q, true) || it.url.contains(q, true) }
                    // weight with fill = false lets the list shrink to its content but never push
                    // the Cancel button off screen.
                    LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
                        items(shown) { l ->
                            ElevatedCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { finishWith(l) }) {
                                Column(modifier = Modifier.padding(12.dp)) {
                                    Text(l.name.ifBlank { "(untitled)" }, style = MaterialTheme.typography.bodyLarge)
                                    Text(l.username.ifBlank { "—" }, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
                else -> Text("Unlocking...")
            }
            Spacer(Modifier.height(12.dp))
            // Cancel is shown in every stage and returns RESULT_CANCELED with no data, so nothing
            // is filled.
            OutlinedButton(onClick = { setResult(Activity.RESULT_CANCELED); finish() }, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }

    /**
     * Intent extra keys; the code that starts this activity must use the same names, or id() and
     * getStringExtra return null.
     */
    companion object {
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_PASS_ID = "pass_id"
        const val EXTRA_DOMAIN = "domain"
        const val EXTRA_PKG = "pkg"
    }
}
