/*
 * Holds the Compose-observable UI state for a password vault and sends every user action to
 * VaultRepository. Account actions (register, login, TOTP) and vault actions (unlock, biometric,
 * item editing) run as coroutines through run, which clears the error, toggles isLoading and turns
 * any exception into errorMessage. The in-memory vaultKey, set by master-password or biometric
 * unlock, is needed to decrypt and save items, and lock and logout discard it along with the
 * decrypted cache. The screen value drives navigation, and most actions end by switching it.
 */
package com.ralmeria.securevault

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import javax.crypto.Cipher
import javax.crypto.SecretKey

class VaultViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = VaultRepository(app)
    /**
     * Kept only in memory: null means the vault is locked, so saving items fails and loading skips
     * decryption.
     */
    private var vaultKey: SecretKey? = null

    /**
     * A stored session skips sign-in and goes straight to the master-password screen.
     */
    var screen by mutableStateOf(if (repo.hasSession()) Screen.UNLOCK else Screen.AUTH); private set
    var isLoading by mutableStateOf(false); private set
    var errorMessage by mutableStateOf<String?>(null); private set
    var recoveryKeyToShow by mutableStateOf<String?>(null); private set
    var items by mutableStateOf<List<VaultItem>>(emptyList()); private set
    /**
     * Keyed by item id; items that failed to decrypt have no entry here.
     */
    var decrypted by mutableStateOf<Map<Int, VaultContent>>(emptyMap()); private set
    var biometricAvailable by mutableStateOf(false); private set
    var needsTotp by mutableStateOf(false); private set
    var totpEnabled by mutableStateOf(false); private set
    var totpBackupLeft by mutableStateOf(0); private set
    var totpSetup by mutableStateOf<Pair<String, String>?>(null); private set
    var totpBackupCodes by mutableStateOf<List<String>?>(null); private set
    var query by mutableStateOf(""); private set
    var editingItemId by mutableStateOf<Int?>(null); private set

    init { biometricAvailable = repo.biometricAvailable(app) }

    /**
     * Launched on viewModelScope, so the work is cancelled when the ViewModel is cleared; the
     * finally block resets isLoading even when block throws, and an exception without a message
     * shows a generic text.
     */
    private fun run(block: suspend () -> Unit) {
        errorMessage = null
        isLoading = true
        viewModelScope.launch {
            try { block() } catch (e: Exception) { errorMessage = e.message ?: "Something went wrong" } finally { isLoading = false }
        }
    }

    fun register(email: String, password: String) = run { repo.register(email, password); screen = Screen.UNLOCK }
    /**
     * A TrpcException whose message is TOTP_REQUIRED is not an error: it sets needsTotp so the UI
     * can ask for a code and call login again; any other exception is rethrown for run to report.
     */
    fun login(email: String, password: String, code: String = "") = run {
        try { repo.login(email, password, code); needsTotp = false; screen = Screen.UNLOCK }
        catch (e: TrpcException) { if (e.message == "TOTP_REQUIRED") needsTotp = true else throw e }
    }

    fun loadTotpStatus() = run { val (enabled, left) = repo.totpStatus(); totpEnabled = enabled; totpBackupLeft = left }
    fun beginTotpSetup() = run { totpSetup = repo.totpBeginSetup() }
    /**
     * The status is read again after confirming, so the enabled flag and backup-code count come
     * from the repository.
     */
    fun confirmTotpSetup(code: String) = run {
        totpBackupCodes = repo.totpConfirmSetup(code); totpSetup = null
        val (enabled, left) = repo.totpStatus(); totpEnabled = enabled; totpBackupLeft = left
    }
    fun disableTotp(password: String, code: String) = run { repo.totpDisable(password, code); totpEnabled = false; totpBackupLeft = 0 }
    fun dismissTotpBackupCodes() { totpBackupCodes = null }

    /**
     * With a cached key or an existing vault this is an unlock; otherwise it is first use, and
     * initializeVault returns a recovery key that is shown once before the list.
     */
    fun submitMasterPassword(password: String) = run {
        if (repo.hasCachedKey() || repo.hasVault()) {
            vaultKey = repo.unlockVault(password)
            loadItemsInternal(); screen = Screen.VAULT_LIST
        } else {
            recoveryKeyToShow = repo.initializeVault(password)
            vaultKey = repo.unlockVault(password) // vault created by initializeVault; derive the key
            screen = Screen.RECOVERY_DISPLAY
        }
    }

    fun acknowledgeRecoveryKey() { recoveryKeyToShow = null; run { loadItemsInternal(); screen = Screen.VAULT_LIST } }

    fun biometricEncryptCipher(): Cipher = repo.biometricEncryptCipher()
    /**
     * Enrollment needs an unlocked vault; when vaultKey is null it returns without saving
     * anything.
     */
    fun onBiometricEnrollSuccess(context: Context, cipher: Cipher) {
        val key = vaultKey ?: return
        repo.saveVaultKeyForBiometric(context, cipher, key)
        biometricAvailable = true
    }
    fun biometricDecryptCipher(context: Context): Cipher? = repo.biometricDecryptCipher(context)
    fun onBiometricUnlockSuccess(context: Context, cipher: Cipher) = run {
        vaultKey = repo.loadVaultKeyFromBiometric(context, cipher)
        loadItemsInternal(); screen = Screen.VAULT_LIST
    }

    /**
     * Items are assigned before the key check, so names still appear while locked; runCatching
     * drops each item whose decryption throws instead of failing the whole load.
     */
    private suspend fun loadItemsInternal() {
        items = repo.listItems()
        val key = vaultKey ?: return
        decrypted = items.mapNotNull { item -> runCatching { item.id to repo.decrypt(item, key) }.getOrNull() }.toMap()
    }

    fun refreshItems() = run { loadItemsInternal() }
    fun updateQuery(q: String) { query = q }
    /**
     * For example, a query of " Bank " becomes "bank" and matches an item by its name or its
     * decrypted fields; an item missing from decrypted can match only by name.
     */
    fun getVisibleItems(): List<VaultItem> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return items
        return items.filter { item ->
            item.name.lowercase().contains(q) || when (val c = decrypted[item.id]) {
                is DecryptedPassword -> c.username.lowercase().contains(q) || c.url.lowercase().contains(q) || c.totpIssuer.lowercase().contains(q)
                is DecryptedTotp -> c.issuer.lowercase().contains(q) || c.account.lowercase().contains(q)
                is DecryptedNote -> c.body.lowercase().contains(q)
                else -> false
            }
        }
    }

    fun openSettings() { errorMessage = null; screen = Screen.SETTINGS }
    fun closeSettings() { screen = Screen.VAULT_LIST }
    fun openAddItem() { editingItemId = null; errorMessage = null; screen = Screen.ADD_ITEM }
    fun openEditItem(item: VaultItem) { editingItemId = item.id; errorMessage = null; screen = Screen.ADD_ITEM }
    fun cancelAddItem() { editingItemId = null; screen = Screen.VAULT_LIST }
    fun saveItem(serverType: String, name: String, contentJson: String) = run {
        val key = vaultKey ?: throw IllegalStateException("Vault is locked")
        repo.saveItem(editingItemId, serverType, name, contentJson, key)
        loadItemsInternal(); editingItemId = null; screen = Screen.VAULT_LIST
    }
    fun deleteItem(id: Int) = run { repo.deleteItem(id); loadItemsInternal(); editingItemId = null; screen = Screen.VAULT_LIST }

    /**
     * The new password item is saved before the old one is deleted, so a failed save leaves the
     * original item in place.
     */
    fun convertTotpToLogin(oldId: Int, name: String, contentJson: String) = run {
        val key = vaultKey ?: throw IllegalStateException("Vault is locked")
        repo.saveItem(null, "password", name, contentJson, key)
        repo.deleteItem(oldId)
        loadItemsInternal(); editingItemId = null; screen = Screen.VAULT_LIST
    }

    /**
     * Unlike lock, this also ends the repository session and returns to sign-in.
     */
    fun logout() { repo.logout(); vaultKey = null; items = emptyList(); decrypted = emptyMap(); query = ""; editingItemId = null; needsTotp = false; totpEnabled = false; totpSetup = null; totpBackupCodes = null; screen = Screen.AUTH }
    /**
     * Does nothing when already locked or while the recovery key is shown, so the key is not
     * cleared before it is acknowledged.
     */
    fun lock() { if (vaultKey != null && screen != Screen.RECOVERY_DISPLAY) { vaultKey = null; items = emptyList(); decrypted = emptyMap(); query = ""; editingItemId = null; totpSetup = null; totpBackupCodes = null; recoveryKeyToShow = null; errorMessage = null; screen = Screen.UNLOCK } }
    fun clearError() { errorMessage = null }
}
