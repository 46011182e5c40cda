/*
 * Drives MainActivity through Compose UI actions against the in-process server stub, the way a
 * user would: every test registers an account, most then create a vault, and each goes on to add,
 * edit, search, convert or delete items, or to set up two-factor or biometric unlock, checking
 * which text appears or disappears. StubServerRule runs first (order 0), so the server and its
 * base URL exist before the empty compose rule. The activity is launched only inside the test,
 * through launch(), and close() shuts it after each test. The helpers wait up to 20 seconds
 * because network calls and recomposition finish asynchronously. Tests must call register and then
 * createVault before any item helper, since those helpers start from the empty item list.
 */
package com.ralmeria.securevault

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.biometric.authenticateWithCrypto
import androidx.test.core.app.ActivityScenario
import android.hardware.biometrics.BiometricPrompt
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.robolectric.shadows.ShadowBiometricPrompt
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Each job run the way a user runs it: MainActivity against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Stays null until launch(); enableBiometrics and the biometric tests use `!!` on it, so they
     * must run after register().
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    @After
    fun close() { scenario?.close() }

    /**
     * Finds the field by its label text and clears it first, so typing again into Search or
     * Password replaces the old value instead of appending to it.
     */
    private fun type(label: String, value: String) =
        compose.onNodeWithText(label).apply { performTextClearance() }.performTextInput(value)
    private fun click(text: String) {
        // Waits until some node has the text and is enabled, so a button that is still disabled
        // during a request is not clicked. onNodeWithText then needs exactly one exact match, and
        // it fails if another node shows the same text.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performClick()
    }
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matches substrings, so gone("Bank") keeps waiting while any longer text still contains
     * "Bank".
     */
    private fun gone(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty() }

    private fun register(email: String = "ann@example.com") {
        launch()
        type("Email", email)
        type("Password", "account-pw")
        click("Create account")
        waitFor("Master password")
    }

    private fun createVault() {
        type("Master password", "master-pw")
        click("Unlock")
        waitFor("I saved it")
        click("I saved it")
        waitFor("No items")
    }

    /**
     * Picks NOTE after Add. addLogin picks no type and fills Username and Password directly in the
     * form that Add opens.
     */
    private fun addNote(name: String, body: String) {
        click("Add")
        click("NOTE")
        type("Name", name)
        type("Note", body)
        click("Save")
        // Seeing "Add" again marks the return to the list after Save.
        waitFor("Add")
    }

    private fun addLogin(name: String, username: String) {
        click("Add")
        type("Name", name)
        type("Username", username)
        type("Password", "Secret-pw-1")
        click("Save")
        waitFor("Add")
    }

    @Test
    fun createAccountOpensTheMasterPasswordScreen() = register()

    @Test
    fun logInAndAWrongPasswordShowsTheServerError() {
        register()
        click("Log out")
        type("Email", "ann@example.com")
        type("Password", "wrong-pw")
        click("Log in")
        waitFor("Invalid email or password")
        type("Password", "account-pw")
        click("Log in")
        waitFor("Master password")
    }

    @Test
    fun firstVaultShowsTheRecoveryKeyOnceThenTheEmptyList() {
        register()
        type("Master password", "master-pw")
        click("Unlock")
        waitFor("shown only once", substring = true)
        // Sixteen groups of four uppercase hex digits joined by dashes. The matcher checks every
        // string in a node's Text property, because one node can carry several.
        val recoveryKey = Regex("([0-9A-F]{4}-){15}[0-9A-F]{4}")
        compose.onNode(SemanticsMatcher("a recovery key") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { recoveryKey.matches(it.text) }
        }).assertExists()
        click("I saved it")
        waitFor("No items")
    }

    @Test
    fun unlockWithMasterPasswordThenOfflineFromTheCache() {
        register()
        createVault()
        addNote("Diary", "dear diary")
        click("Lock")
        // The server is still up here, so this wrong password is rejected online. After
        // server.close() below, the same attempt must report the offline check.
        type("Master password", "wrong-pw")
        click("Unlock")
        waitFor("Wrong master password")
        type("Master password", "master-pw")
        click("Unlock")
        waitFor("Diary")
        click("Lock")
        stub.server.close()
        type("Master password", "wrong-pw")
        click("Unlock")
        waitFor("Wrong master password (checked offline).")
        type("Master password", "master-pw")
        click("Unlock")
        // Showing the note body after the server is gone proves the item list was served from the
        // cache.
        waitFor("dear diary")
    }

    @Test
    fun searchNarrowsByNameAndUsername() {
        register()
        createVault()
        addLogin("Bank", "ann.b")
        addNote("Groceries", "milk")
        // "groc" finds "Groceries" and "ANN.B" finds username "ann.b", so search ignores case and
        // also covers usernames.
        type("Search", "groc")
        gone("Bank")
        waitFor("Groceries")
        type("Search", "ANN.B")
        gone("Groceries")
        waitFor("Bank")
    }

    @Test
    fun refreshLockAndLogOut() {
        register()
        createVault()
        addNote("Diary", "dear diary")
        click("Refresh")
        waitFor("Diary")
        click("Lock")
        waitFor("Master password")
        click("Log out")
        waitFor("Create account")
    }

    @Test
    fun aStoredSessionOpensAtTheMasterPasswordScreen() {
        register()
        // Only the activity is closed; the stored session survives, so the relaunch skips account
        // creation.
        scenario?.close()
        launch()
        waitFor("Master password")
        compose.onNodeWithText("Create account").assertDoesNotExist()
    }

    private fun addTotp(name: String) {
        click("Add")
        click("TOTP")
        type("Name", name)
        type("Secret", SECRET)
        type("Issuer", "Mailbox")
        type("Account", "ann")
        click("Save")
        waitFor("Add")
    }

    /** Waits for the current code of [SECRET], or the one before if the period turned meanwhile. */
    private fun waitForCode() = compose.waitUntil(20_000) {
        // Codes change every 30 seconds, so the code shown may belong to the previous period. For
        // example, a code rendered at 59_990 ms and checked at 60_010 ms: now - 30_000 is 30_010,
        // which is in the same period (30_010 / 30_000 = 1) as the shown code.
        val now = System.currentTimeMillis()
        listOf(now, now - 30_000).map { DecryptedTotp(secret = SECRET).currentCode(it) }
            .any { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun addALoginWithAGeneratedPassword() {
        register()
        createVault()
        click("Add")
        type("Name", "Bank")
        type("Username", "ann.b")
        // Clicking each of the four toggles clears all of them, so Generate password must report
        // the error. Turning Lowercase back on lets it succeed.
        listOf("Uppercase", "Lowercase", "Numbers", "Symbols").forEach { click(it) }
        click("Generate password")
        waitFor("At least one character type must be selected")
        click("Lowercase")
        click("Generate password")
        gone("At least one character type must be selected")
        // After a generated password fills the field, the strength label must no longer read
        // 0/100.
        compose.onNodeWithText("Strength: 0/100").assertDoesNotExist()
        click("Save")
        waitFor("Add")
        waitFor("ann.b")
        waitFor("Bank")
    }

    @Test
    fun addANoteShowsItsFirstLine() {
        register()
        createVault()
        addNote("Diary", "dear diary\nsecond line")
        waitFor("dear diary")
        // Only the first line of a note appears in the list.
        compose.onNodeWithText("second line", substring = true).assertDoesNotExist()
    }

    @Test
    fun addATotpEntryShowsItsCurrentCode() {
        register()
        createVault()
        addTotp("Mail 2FA")
        waitForCode()
    }

    @Test
    fun editAnItem() {
        register()
        createVault()
        addLogin("Bank", "ann.b")
        click("Bank")
        type("Name", "Savings")
        type("Username", "ann.savings")
        click("Save")
        waitFor("Add")
        waitFor("ann.savings")
        waitFor("Savings")
        compose.onNodeWithText("Bank").assertDoesNotExist()
    }

    @Test
    fun deleteAnItem() {
        register()
        createVault()
        addNote("Diary", "dear diary")
        click("Diary")
        click("Delete")
        waitFor("No items")
    }

    @Test
    fun convertATotpEntryIntoALogin() {
        register()
        createVault()
        addTotp("Mail 2FA")
        click("Mail 2FA")
        click("Convert to login")
        waitFor("Add")
        // After conversion the row shows the TOTP account followed by more text, and it still
        // shows a current code.
        waitFor("ann ", substring = true)
        waitForCode()
        // "mailbox" matches only the issuer, so the issuer is still searchable after conversion.
        // Opening the item then shows a Username field and no Convert button.
        type("Search", "mailbox")
        waitFor("Mail 2FA")
        click("Mail 2FA")
        waitFor("Username")
        compose.onNodeWithText("Convert to login").assertDoesNotExist()
    }

    /**
     * Returns the first Text string starting with prefix among the nodes that contain it, and
     * throws if none does.
     */
    private fun textStartingWith(prefix: String) = compose.onAllNodesWithText(prefix, substring = true).fetchSemanticsNodes()
        .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }.first { it.startsWith(prefix) }

    private fun enableTwoFactor(): String {
        click("Settings")
        click("Set up two-factor")
        waitFor("Secret: ", substring = true)
        // The secret is read off the screen and fed to DecryptedTotp, so the test computes the
        // same codes an authenticator app would.
        val secret = textStartingWith("Secret: ").removePrefix("Secret: ")
        type("Code", DecryptedTotp(secret = secret).currentCode())
        click("Confirm")
        waitFor("Backup codes, shown only once:")
        waitFor("Two-factor authentication is on (5 backup codes left)")
        return secret
    }

    private fun logIn(code: String?) {
        type("Email", "ann@example.com")
        type("Password", "account-pw")
        click("Log in")
        // A null code means the account has no two-factor, so no second step is expected.
        if (code == null) return
        waitFor("Authenticator or backup code")
        type("Authenticator or backup code", code)
        click("Log in")
    }

    @Test
    fun setUpTwoFactorThenSignInWithACodeOrABackupCode() {
        register()
        createVault()
        val secret = enableTwoFactor()
        // Takes the first node showing an eight-digit string as a backup code.
        val backupCode = compose.onAllNodes(SemanticsMatcher("a backup code") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d{8}").matches(it.text) }
        }).fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text
        click("Done")
        click("Log out")

        logIn("000000")
        waitFor("Invalid authentication code")
        type("Authenticator or backup code", DecryptedTotp(secret = secret).currentCode())
        click("Log in")
        waitFor("Master password")
        click("Log out")
        logIn(backupCode)
        waitFor("Master password")
        click("Log out")
        // The same backup code is used a second time and must now be rejected, so each backup code
        // works only once.
        logIn(backupCode)
        waitFor("Invalid authentication code")
    }

    @Test
    fun disableTwoFactorWithPasswordAndCode() {
        register()
        createVault()
        val secret = enableTwoFactor()
        click("Done")
        // Disabling needs both the account password and a current code.
        type("Password", "account-pw")
        type("Code", DecryptedTotp(secret = secret).currentCode())
        click("Disable two-factor")
        waitFor("Two-factor authentication is off")
        click("Log out")
        logIn(null)
        waitFor("Master password")
    }

    private fun enableBiometrics() {
        click("Settings")
        click("Enable biometric unlock")
        // Lets the prompt appear before the activity is handed to authenticateWithCrypto.
        compose.waitForIdle()
        scenario!!.onActivity { authenticateWithCrypto(it) }
        waitFor("Biometric unlock is on")
        click("Back")
        click("Lock")
        click("Unlock with biometrics")
        compose.waitForIdle()
    }

    @Test
    fun enableBiometricUnlockThenUnlockWithIt() {
        register()
        createVault()
        addNote("Diary", "dear diary")
        enableBiometrics()
        scenario!!.onActivity { authenticateWithCrypto(it) }
        waitFor("dear diary")
    }

    @Test
    fun aSensorErrorLeavesTheMasterPassword() {
        register()
        createVault()
        enableBiometrics()
        // After the lockout error, the master password field must still unlock the vault.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        type("Master password", "master-pw")
        click("Unlock")
        waitFor("No items")
    }

    companion object {
        /**
         * Shared by addTotp and waitForCode, so the test computes exactly the codes the app shows.
         */
        const val SECRET = "JBFHX9CSUMMI2IFV"
    }
}
