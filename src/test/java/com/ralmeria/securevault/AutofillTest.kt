package com.ralmeria.securevault

import android.app.Activity
import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.app.assist.AssistStructure.WindowNode
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.util.Pair
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import androidx.biometric.authenticateWithCrypto
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AutofillTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    // AssistStructure has no public builder: the nodes' fields are set as the framework sets them.
    private fun Any.set(name: String, value: Any?) = apply {
        javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this@set, value)
    }

    private fun input(id: Int, hint: String? = null, inputType: Int = InputType.TYPE_CLASS_TEXT, idEntry: String? = null, htmlType: String? = null) =
        ViewNode().set("mAutofillId", AutofillId(id)).set("mAutofillType", View.AUTOFILL_TYPE_TEXT)
            .set("mClassName", if (htmlType == null) "android.widget.EditText" else null)
            .set("mAutofillHints", hint?.let { arrayOf(it) }).set("mInputType", inputType).set("mIdEntry", idEntry)
            .set("mHtmlInfo", htmlType?.let { type ->
                object : ViewStructure.HtmlInfo() {
                    override fun getTag() = "input"
                    override fun getAttributes() = listOf(Pair("type", type))
                }
            }) as ViewNode

    private fun container(vararg children: ViewNode, webDomain: String? = null) =
        ViewNode().set("mChildren", arrayOf(*children)).set("mWebDomain", webDomain) as ViewNode

    private fun structure(root: ViewNode) = AssistStructure().apply {
        setActivityComponent(ComponentName("com.bank.app", "com.bank.app.Login"))
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val window = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, WindowNode::class.java)
        @Suppress("UNCHECKED_CAST")
        (javaClass.getDeclaredField("mWindowNodes").apply { isAccessible = true }.get(this) as ArrayList<Any>).add(window.set("mRoot", root))
    }

    private val password = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    private val nativeForm = container(input(1, hint = "emailAddress"), input(2, idEntry = "search"), input(3, inputType = password), input(4, inputType = password))
    private fun webPage(domain: String) = container(container(input(5, htmlType = "email"), input(6, htmlType = "password")), webDomain = domain)
    private val webForm = webPage("www.bank.test")

    @Test
    fun formParserFindsTheLoginFields() {
        assertEquals(LoginForm(AutofillId(1), AutofillId(3), null, "com.bank.app"), FormParser.parse(structure(nativeForm)))
        assertEquals(LoginForm(AutofillId(8), null, null, "com.bank.app"),
            FormParser.parse(structure(container(input(7, idEntry = "search"), input(8, idEntry = "login_user")))))
        assertEquals(LoginForm(AutofillId(5), AutofillId(6), "www.bank.test", "com.bank.app"), FormParser.parse(structure(webForm)))
        val label = ViewNode().set("mAutofillId", AutofillId(9)).set("mClassName", "android.widget.TextView") as ViewNode
        assertNull(FormParser.parse(structure(container(label))))
    }

    /** The service's answer to a fill request for [root], and the intent its authentication opens. */
    private fun fill(root: ViewNode, requestId: Int): kotlin.Pair<FillResponse?, Intent?> {
        var response: FillResponse? = null
        val callback = object : IFillCallback {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(fillResponse: FillResponse?) { response = fillResponse }
            override fun onFailure(requestId: Int, message: CharSequence?) {}
            override fun asBinder() = null
        }
        val request = FillRequest(requestId, arrayListOf(FillContext(requestId, structure(root), AutofillId(1))), arrayListOf(), null, 0, null, null)
        Robolectric.setupService(VaultAutofillService::class.java).onFillRequest(request, CancellationSignal(), FillCallback(callback, requestId))
        val sent = PendingIntent.getActivity(context, requestId, Intent(context, AutofillAuthActivity::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        return response to sent?.let { shadowOf(it).savedIntent }
    }

    @Test
    fun theServiceAnswersWithAnAuthenticationThatOpensAutofillAuthActivity() {
        val (native, nativeIntent) = fill(nativeForm, 1)
        assertEquals(listOf(AutofillId(1), AutofillId(3)), native!!.authenticationIds!!.toList())
        assertEquals(AutofillId(3), nativeIntent!!.getParcelableExtra(AutofillAuthActivity.EXTRA_PASS_ID, AutofillId::class.java))
        assertEquals("com.bank.app", nativeIntent.getStringExtra(AutofillAuthActivity.EXTRA_PKG))

        val (_, webIntent) = fill(webForm, 2)
        assertEquals(AutofillId(5), webIntent!!.getParcelableExtra(AutofillAuthActivity.EXTRA_USER_ID, AutofillId::class.java))
        assertEquals("www.bank.test", webIntent.getStringExtra(AutofillAuthActivity.EXTRA_DOMAIN))

        assertNull(fill(container(), 3).first)
    }

    /** An account with two logins, then AutofillAuthActivity opened for [form] as the service opens it. */
    private fun openAuth(form: ViewNode): ActivityScenario<AutofillAuthActivity> {
        val repo = VaultRepository(context)
        runBlocking {
            repo.register("ann@example.com", "account-pw")
            repo.initializeVault("master-pw")
            val key = repo.unlockVault("master-pw")
            repo.saveItem(null, "password", "Bank", DecryptedPassword("ann", "s3cret", "https://bank.test/login").toJson(), key)
            repo.saveItem(null, "password", "Mail", DecryptedPassword("ann@mail.test", "m41l", "https://mail.test").toJson(), key)
            if (form === nativeForm) repo.saveVaultKeyForBiometric(context, repo.biometricEncryptCipher(), key)
        }
        return ActivityScenario.launchActivityForResult(fill(form, 4).second!!)
    }

    private fun unlockWithMasterPassword() {
        compose.onNodeWithText("Master password").performTextInput("master-pw")
        compose.onNodeWithText("Unlock").performClick()
    }

    private fun pick(heading: String, login: String) {
        compose.waitUntil(20_000) { compose.onAllNodesWithText(heading).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(login).performClick()
    }

    private fun ActivityScenario<AutofillAuthActivity>.filledWith(): List<String> {
        compose.waitUntil(20_000) { var finishing = false; onActivity { finishing = it.isFinishing }; finishing }
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val response = result.resultData.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, FillResponse::class.java)!!
        return response.datasets!!.single().fieldValues!!.map { it.textValue.toString() }
    }

    @Test
    fun theOneMatchingLoginFillsAtOnce() {
        openAuth(webForm).use { scenario ->
            unlockWithMasterPassword()
            assertEquals(listOf("ann", "s3cret"), scenario.filledWith())
        }
    }

    @Test
    fun withNoMatchTheUserPicksALogin() {
        openAuth(webPage("shop.test")).use { scenario ->
            unlockWithMasterPassword()
            pick("No saved login matches this site. Choose one:", "Mail")
            assertEquals(listOf("ann@mail.test", "m41l"), scenario.filledWith())
        }
    }

    @Test
    fun aLoginMatchedOnlyByItsNameWaitsForThePick() {
        openAuth(webPage("bank.shop.test")).use { scenario ->
            unlockWithMasterPassword()
            pick("Choose a login", "Bank")
            assertEquals(listOf("ann", "s3cret"), scenario.filledWith())
        }
    }

    @Test
    fun theSensorUnlocksAutofill() {
        openAuth(nativeForm).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { authenticateWithCrypto(it) }
            pick("Choose a login", "Bank") // matched by the app's package alone
            assertEquals(listOf("ann", "s3cret"), scenario.filledWith())
        }
    }
}
