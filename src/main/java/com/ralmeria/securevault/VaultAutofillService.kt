package com.ralmeria.securevault

import android.app.PendingIntent
import android.content.Intent
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.widget.RemoteViews

/**
 * Answers fill requests: FormParser finds the login fields, and the response's authentication
 * opens AutofillAuthActivity, which unlocks the vault and returns the chosen login as a dataset.
 */
class VaultAutofillService : AutofillService() {

    override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
        val form = FormParser.parse(request.fillContexts.last().structure) ?: return callback.onSuccess(null)
        val intent = Intent(this, AutofillAuthActivity::class.java)
            .putExtra(AutofillAuthActivity.EXTRA_USER_ID, form.usernameId)
            .putExtra(AutofillAuthActivity.EXTRA_PASS_ID, form.passwordId)
            .putExtra(AutofillAuthActivity.EXTRA_DOMAIN, form.webDomain)
            .putExtra(AutofillAuthActivity.EXTRA_PKG, form.pkg)
        val sender = PendingIntent.getActivity(this, request.id, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender
        val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
            setTextViewText(android.R.id.text1, "Unlock SecureVault")
        }
        val ids = listOfNotNull(form.usernameId, form.passwordId).toTypedArray()
        callback.onSuccess(FillResponse.Builder().setAuthentication(ids, sender, presentation).build())
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        callback.onFailure("SecureVault does not save logins")
    }
}
