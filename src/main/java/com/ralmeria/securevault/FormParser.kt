/*
 * Finds the username and password fields to autofill in an AssistStructure. parse walks every
 * window's view tree depth-first. Each editable text node becomes a Field flagged as password-like
 * and/or username-like, kept in screen order. The first non-blank web domain seen is also
 * recorded. parse then picks the first password field as the anchor and chooses a username field
 * before it, returning a LoginForm with the activity's package name.
 */
package com.ralmeria.securevault

import android.app.assist.AssistStructure
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId

/**
 * Reads an [AssistStructure] (the snapshot of the window the user wants to fill)
 * and pulls out the login fields. No Android context needed, just the structure.
 *
 * Detection uses the autofill hints, the input type, the HTML `type` attribute and
 * the resource id name of each editable text node.
 */
object FormParser {

    /**
     * Both flags can be true at once; parse checks isPassword before looksLikeUser.
     */
    private class Field(val id: AutofillId, val isPassword: Boolean, val looksLikeUser: Boolean)

    fun parse(structure: AssistStructure): LoginForm? {
        val fields = ArrayList<Field>()
        var webDomain: String? = null
        for (i in 0 until structure.windowNodeCount) {
            // The lambda only keeps the first non-blank domain, so across all windows the earliest
            // node in depth-first order wins.
            walk(structure.getWindowNodeAt(i).rootViewNode, fields) { if (webDomain == null) webDomain = it }
        }

        // Password is the anchor. With no password field on screen, still fill the first
        // username-shaped field found, or nothing if there is none.
        val pw = fields.indexOfFirst { it.isPassword }
        /**
         * With no password field, the result has a null passwordId and the first username-like
         * field, or is null if no field looks like a username.
         */
        if (pw < 0) {
            val userOnly = fields.firstOrNull { it.looksLikeUser } ?: return null
            return LoginForm(usernameId = userOnly.id, passwordId = null, webDomain = webDomain,
                pkg = structure.activityComponent?.packageName)
        }

        // The username is the last username-shaped field before the password, falling back
        // to the last non-password field before it.
        val before = fields.subList(0, pw).filterNot { it.isPassword }
        /**
         * For fields [email, search, password], before is [email, search] and email is picked; if
         * only [search] came before, search would be picked; with nothing before the password,
         * usernameId is null.
         */
        val username = before.lastOrNull { it.looksLikeUser } ?: before.lastOrNull()

        return LoginForm(
            usernameId = username?.id,
            passwordId = fields[pw].id,
            webDomain = webDomain,
            pkg = structure.activityComponent?.packageName
        )
    }

    private fun walk(node: AssistStructure.ViewNode, out: ArrayList<Field>, onDomain: (String) -> Unit) {
        // Runs for every node, editable or not, so a domain on a container is still found.
        node.webDomain?.takeIf { it.isNotBlank() }?.let(onDomain)

        node.autofillId?.let { id ->
            if (node.autofillType == View.AUTOFILL_TYPE_TEXT && isEditable(node)) {
                // Lower-casing makes hint matching case-insensitive; null hints or null entries
                // are dropped rather than failing.
                val hints = node.autofillHints?.filterNotNull()?.map { it.lowercase() } ?: emptyList()
                val inputClass = node.inputType and InputType.TYPE_MASK_CLASS
                val inputVariation = node.inputType and InputType.TYPE_MASK_VARIATION
                val htmlType = node.htmlInfo?.attributes
                    ?.firstOrNull { it.first == "type" }?.second?.lowercase()
                val idEntry = (node.idEntry ?: "").lowercase()

                // Password variations count only when the input class is TYPE_CLASS_TEXT, because
                // variation bits mean different things in other classes.
                val password = hints.contains("password") ||
                    htmlType == "password" ||
                    inputClass == InputType.TYPE_CLASS_TEXT && (
                        inputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                            inputVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                            inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)

                // The id-name check is a substring match, so an id such as "userName" or
                // "login_email" matches.
                val username = hints.any { it == "username" || it == "emailaddress" || it == "email" } ||
                    htmlType == "email" ||
                    (inputClass == InputType.TYPE_CLASS_TEXT &&
                        inputVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) ||
                    listOf("user", "email", "login").any { idEntry.contains(it) }

                // Only text-type nodes that pass isEditable and have an autofill id are recorded.
                out.add(Field(id, password, username))
            }
        }
        // Children are visited after their parent, keeping fields in document order.
        for (i in 0 until node.childCount) walk(node.getChildAt(i), out, onDomain)
    }

    private fun isEditable(node: AssistStructure.ViewNode): Boolean {
        // A native EditText, an HTML <input>, or any node with a non-null input class counts.
        if (node.className?.contains("EditText") == true) return true
        if (node.htmlInfo?.tag.equals("input", ignoreCase = true)) return true
        // Any other node counts as editable when its input class bits are non-zero.
        return (node.inputType and InputType.TYPE_MASK_CLASS) != InputType.TYPE_NULL
    }
}
