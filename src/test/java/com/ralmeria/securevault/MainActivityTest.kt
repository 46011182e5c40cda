package com.ralmeria.securevault

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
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

    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    @After
    fun close() { scenario?.close() }

    private fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(text, substring)

    private fun type(label: String, value: String) = node(label).apply { performTextClearance() }.performTextInput(value)
    private fun click(text: String) { node(text).performClick() }
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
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

    private fun addNote(name: String, body: String) {
        click("Add")
        click("NOTE")
        type("Name", name)
        type("Note", body)
        click("Save")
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
        waitFor("dear diary")
    }

    @Test
    fun searchNarrowsByNameAndUsername() {
        register()
        createVault()
        addLogin("Bank", "ann.b")
        addNote("Groceries", "milk")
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
        scenario?.close()
        launch()
        waitFor("Master password")
        compose.onNodeWithText("Create account").assertDoesNotExist()
    }
}
