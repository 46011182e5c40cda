package androidx.biometric

import android.hardware.biometrics.BiometricPrompt as FrameworkPrompt
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Answers the activity's open BiometricPrompt with success and hands back the CryptoObject it was
 * given, as the framework does (Robolectric's ShadowBiometricPrompt succeeds with none). Lives in
 * androidx.biometric to reach the prompt's view model.
 */
fun authenticateWithCrypto(activity: FragmentActivity) {
    val viewModel = ViewModelProvider(activity)[BiometricViewModel::class.java]
    val crypto = FrameworkPrompt.CryptoObject(viewModel.cryptoObject!!.cipher!!)
    viewModel.authenticationCallbackProvider.biometricCallback
        .onAuthenticationSucceeded(FrameworkPrompt.AuthenticationResult(crypto, 0))
}
