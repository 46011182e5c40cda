package com.ralmeria.securevault

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher

/**
 * The app's start: one screen for each value of [VaultViewModel.screen], with the view model's
 * error and a progress bar while it works. The vault locks whenever the activity stops.
 */
class MainActivity : FragmentActivity() {

    private val vm: VaultViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { Content() } }
    }

    override fun onStop() {
        super.onStop()
        vm.lock()
    }

    /** Shows BiometricPrompt for [cipher]; on success hands on the authenticated cipher. */
    private fun authenticate(cipher: Cipher, onSuccess: (Cipher) -> Unit) {
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                result.cryptoObject?.cipher?.let(onSuccess)
            }
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock SecureVault")
                .setNegativeButtonText("Use master password")
                .build(),
            BiometricPrompt.CryptoObject(cipher),
        )
    }

    @Composable
    private fun Content() {
        Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
            Text("SecureVault", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(12.dp))
            vm.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error); Spacer(Modifier.height(8.dp)) }
            if (vm.isLoading) { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()); Spacer(Modifier.height(8.dp)) }
            when (vm.screen) {
                Screen.AUTH -> Auth()
                Screen.UNLOCK -> Unlock()
                Screen.RECOVERY_DISPLAY -> RecoveryKey()
                Screen.VAULT_LIST -> VaultList()
                Screen.SETTINGS -> Settings()
                Screen.ADD_ITEM -> ItemEditor()
            }
        }
    }

    @Composable
    private fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
        OutlinedTextField(
            value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
            label = { Text(label) }, singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        )
    }

    @Composable
    private fun Auth() {
        var email by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var code by remember { mutableStateOf("") }
        Field("Email", email) { email = it }
        Field("Password", password, secret = true) { password = it }
        if (vm.needsTotp) Field("Authenticator or backup code", code) { code = it }
        Spacer(Modifier.height(12.dp))
        val ready = email.isNotBlank() && password.isNotEmpty() && !vm.isLoading
        Button(onClick = { vm.login(email, password, code) }, modifier = Modifier.fillMaxWidth(), enabled = ready) { Text("Log in") }
        OutlinedButton(onClick = { vm.register(email, password) }, modifier = Modifier.fillMaxWidth(), enabled = ready) { Text("Create account") }
    }

    @Composable
    private fun Unlock() {
        var password by remember { mutableStateOf("") }
        Field("Master password", password, secret = true) { password = it }
        Spacer(Modifier.height(12.dp))
        Button(onClick = { vm.submitMasterPassword(password) }, modifier = Modifier.fillMaxWidth(),
            enabled = password.isNotEmpty() && !vm.isLoading) { Text("Unlock") }
        if (vm.biometricAvailable) {
            OutlinedButton(onClick = {
                runCatching { vm.biometricDecryptCipher(this@MainActivity) }.getOrNull()
                    ?.let { cipher -> authenticate(cipher) { vm.onBiometricUnlockSuccess(this@MainActivity, it) } }
            }, modifier = Modifier.fillMaxWidth()) { Text("Unlock with biometrics") }
        }
        OutlinedButton(onClick = { vm.logout() }, modifier = Modifier.fillMaxWidth()) { Text("Log out") }
    }

    @Composable
    private fun RecoveryKey() {
        Text("Your recovery key. Write it down: it is shown only once.")
        ElevatedCard(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Text(vm.recoveryKeyToShow.orEmpty(), modifier = Modifier.padding(12.dp))
        }
        Button(onClick = { vm.acknowledgeRecoveryKey() }, modifier = Modifier.fillMaxWidth()) { Text("I saved it") }
    }

    /** The code of a TOTP secret at the time the list is drawn, or a dash when the secret is unusable. */
    private fun code(totp: DecryptedTotp) = runCatching { totp.currentCode() }.getOrDefault("—")

    private fun detail(content: VaultContent?): String? = when (content) {
        is DecryptedPassword -> if (content.totpSecret.isEmpty()) content.username
            else "${content.username}  ${code(DecryptedTotp(secret = content.totpSecret))}"
        is DecryptedNote -> content.body.lineSequence().first()
        is DecryptedTotp -> "${content.issuer} ${content.account}  ${code(content)}".trim()
        null -> null
    }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun VaultList() {
        Field("Search", vm.query) { vm.updateQuery(it) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.openAddItem() }) { Text("Add") }
            OutlinedButton(onClick = { vm.refreshItems() }) { Text("Refresh") }
            OutlinedButton(onClick = { vm.openSettings() }) { Text("Settings") }
            OutlinedButton(onClick = { vm.lock() }) { Text("Lock") }
        }
        val shown = vm.getVisibleItems()
        if (shown.isEmpty()) Text("No items", modifier = Modifier.padding(vertical = 8.dp))
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            items(shown) { item ->
                ElevatedCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { vm.openEditItem(item) }) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(item.name.ifBlank { "(untitled)" }, style = MaterialTheme.typography.bodyLarge)
                        detail(vm.decrypted[item.id])?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }

    @Composable
    private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(modifier = Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = checked, onCheckedChange = null)
            Text(label, modifier = Modifier.padding(start = 8.dp))
        }
    }

    @Composable
    private fun ItemEditor() {
        val editing = vm.editingItemId
        val content = editing?.let { vm.decrypted[it] }
        val login = content as? DecryptedPassword ?: DecryptedPassword()
        val totp = content as? DecryptedTotp ?: DecryptedTotp()
        var kind by remember { mutableStateOf(when (content) { is DecryptedNote -> ItemKind.NOTE; is DecryptedTotp -> ItemKind.TOTP; else -> ItemKind.PASSWORD }) }
        var name by remember { mutableStateOf(vm.items.firstOrNull { it.id == editing }?.name.orEmpty()) }
        var username by remember { mutableStateOf(login.username) }
        var password by remember { mutableStateOf(login.password) }
        var url by remember { mutableStateOf(login.url) }
        var body by remember { mutableStateOf((content as? DecryptedNote)?.body.orEmpty()) }
        var secret by remember { mutableStateOf(totp.secret) }
        var issuer by remember { mutableStateOf(totp.issuer) }
        var account by remember { mutableStateOf(totp.account) }
        var options by remember { mutableStateOf(VaultCrypto.PasswordOptions(length = 20)) }
        var length by remember { mutableStateOf("20") }
        var generatorError by remember { mutableStateOf<String?>(null) }

        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ItemKind.entries.forEach { k ->
                    FilterChip(selected = kind == k, onClick = { kind = k }, enabled = editing == null, label = { Text(k.name) })
                }
            }
            Field("Name", name) { name = it }
            when (kind) {
                ItemKind.PASSWORD -> {
                    Field("Username", username) { username = it }
                    Field("Password", password, secret = true) { password = it }
                    Text("Strength: ${VaultCrypto.calculatePasswordStrength(password)}/100")
                    Field("URL", url) { url = it }
                    Field("Length", length) { length = it }
                    Toggle("Uppercase", options.uppercase) { options = options.copy(uppercase = it) }
                    Toggle("Lowercase", options.lowercase) { options = options.copy(lowercase = it) }
                    Toggle("Numbers", options.numbers) { options = options.copy(numbers = it) }
                    Toggle("Symbols", options.symbols) { options = options.copy(symbols = it) }
                    Toggle("Exclude ambiguous", options.excludeAmbiguous) { options = options.copy(excludeAmbiguous = it) }
                    generatorError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    OutlinedButton(onClick = {
                        try {
                            password = VaultCrypto.generatePassword(options.copy(length = length.toIntOrNull() ?: 0))
                            generatorError = null
                        } catch (e: IllegalArgumentException) { generatorError = e.message }
                    }) { Text("Generate password") }
                }
                ItemKind.NOTE -> OutlinedTextField(value = body, onValueChange = { body = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Note") }, minLines = 4)
                ItemKind.TOTP -> {
                    Field("Secret", secret) { secret = it }
                    Field("Issuer", issuer) { issuer = it }
                    Field("Account", account) { account = it }
                }
            }
            Spacer(Modifier.height(12.dp))
            Button(onClick = {
                val saved: VaultContent = when (kind) {
                    ItemKind.PASSWORD -> login.copy(username = username, password = password, url = url)
                    ItemKind.NOTE -> DecryptedNote(body)
                    ItemKind.TOTP -> totp.copy(secret = secret, issuer = issuer, account = account)
                }
                vm.saveItem(if (kind == ItemKind.PASSWORD) "password" else "note", name, saved.toJson())
            }, modifier = Modifier.fillMaxWidth(), enabled = name.isNotBlank() && !vm.isLoading) { Text("Save") }
            if (editing != null) {
                OutlinedButton(onClick = { vm.deleteItem(editing) }, modifier = Modifier.fillMaxWidth()) { Text("Delete") }
                if (kind == ItemKind.TOTP) OutlinedButton(onClick = {
                    vm.convertTotpToLogin(editing, name, DecryptedPassword(username = account, totpSecret = secret, totpIssuer = issuer).toJson())
                }, modifier = Modifier.fillMaxWidth()) { Text("Convert to login") }
            }
            OutlinedButton(onClick = { vm.cancelAddItem() }, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }

    @Composable
    private fun Settings() {
        LaunchedEffect(Unit) { vm.loadTotpStatus() }
        var password by remember { mutableStateOf("") }
        var code by remember { mutableStateOf("") }
        val setup = vm.totpSetup
        val backupCodes = vm.totpBackupCodes
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            Text(if (vm.totpEnabled) "Two-factor authentication is on (${vm.totpBackupLeft} backup codes left)"
                else "Two-factor authentication is off")
            when {
                backupCodes != null -> {
                    Text("Backup codes, shown only once:")
                    backupCodes.forEach { Text(it) }
                    Button(onClick = { vm.dismissTotpBackupCodes() }) { Text("Done") }
                }
                setup != null -> {
                    Text("Secret: ${setup.first}")
                    Text(setup.second, style = MaterialTheme.typography.bodySmall)
                    Field("Code", code) { code = it }
                    Button(onClick = { vm.confirmTotpSetup(code); code = "" }, enabled = code.isNotBlank() && !vm.isLoading) { Text("Confirm") }
                }
                vm.totpEnabled -> {
                    Field("Password", password, secret = true) { password = it }
                    Field("Code", code) { code = it }
                    Button(onClick = { vm.disableTotp(password, code) },
                        enabled = password.isNotEmpty() && code.isNotBlank() && !vm.isLoading) { Text("Disable two-factor") }
                }
                else -> Button(onClick = { vm.beginTotpSetup() }, enabled = !vm.isLoading) { Text("Set up two-factor") }
            }
            Spacer(Modifier.height(12.dp))
            Text(if (vm.biometricAvailable) "Biometric unlock is on" else "Biometric unlock is off")
            OutlinedButton(onClick = {
                runCatching { vm.biometricEncryptCipher() }.getOrNull()
                    ?.let { cipher -> authenticate(cipher) { vm.onBiometricEnrollSuccess(this@MainActivity, it) } }
            }) { Text("Enable biometric unlock") }
            OutlinedButton(onClick = { vm.closeSettings() }) { Text("Back") }
            OutlinedButton(onClick = { vm.logout() }) { Text("Log out") }
        }
    }
}
