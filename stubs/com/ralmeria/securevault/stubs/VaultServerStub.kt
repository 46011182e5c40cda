/*
 * STAND-IN for the SecureVault tRPC server, which can't be had here. A small HTTP server on
 * loopback that keeps everything in memory and does the real work behind the API that TrpcClient
 * and VaultRepository call: accounts with salted password hashes, session cookies, TOTP two-factor
 * with backup codes (checked by the googleauth package), the wrapped vault keys, and each
 * account's encrypted items. Wire format, as TrpcClient documents it: a query is
 * GET <base><procedure>?input={"json": input}, a mutation POST <base><procedure> with body
 * {"json": input}; success is {"result":{"data":{"json": value}}}, failure
 * {"error":{"json":{"message", "data":{"code", "httpStatus"}}}} with that HTTP status. Tests start it
 * in-process on a free port; main runs it on its own.
 */
package com.ralmeria.securevault.stubs

import com.ralmeria.securevault.VaultCrypto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.warrenstrange.googleauth.GoogleAuthenticator
import com.warrenstrange.googleauth.GoogleAuthenticatorKey
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class VaultServerStub(port: Int = 0) : AutoCloseable {

    private class Fail(val code: String, val status: Int, message: String) : Exception(message)

    private class Account(val email: String, val password: String) {
        var totpSecret: String? = null
        var pendingTotp: GoogleAuthenticatorKey? = null
        val backupCodes = mutableSetOf<String>()
        var vault: JSONObject? = null
        var masterPassword: String? = null
        val items = mutableListOf<JSONObject>()
    }

    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Account>()
    private val totp = GoogleAuthenticator()
    private var nextItemId = 1
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The URL to give TrpcClient through the securevault.baseUrl property. */
    val baseUrl: String get() = "http://${server.address.address.hostAddress}:${server.address.port}/api/trpc/"

    init {
        server.createContext("/api/trpc/") { handle(it) }
        server.start()
    }

    override fun close() = server.stop(0)

    /** A salted PBKDF2 hash, kept as "salt:hash". */
    private fun hash(password: String, saltHex: String = VaultCrypto.randomHex(16)): String {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), VaultCrypto.hexToBytes(saltHex), 10_000, 256)).encoded
        return "$saltHex:${VaultCrypto.bytesToHex(key)}"
    }

    private fun matches(password: String, stored: String?) =
        stored != null && hash(password, stored.substringBefore(':')) == stored

    private fun checkTotp(secret: String?, code: String) =
        secret != null && code.matches(Regex("\\d{6}")) && totp.authorize(secret, code.toInt())

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        var status = 200
        val reply = try {
            val procedure = exchange.requestURI.path.removePrefix("/api/trpc/")
            val raw = if (exchange.requestMethod == "POST") {
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            } else {
                exchange.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("input=") }
                    ?.let { URLDecoder.decode(it.removePrefix("input="), "UTF-8") }
            }
            val input = raw?.let { JSONObject(it).optJSONObject("json") } ?: JSONObject()
            JSONObject().put("result", JSONObject().put("data", JSONObject().put("json", call(procedure, input, exchange))))
        } catch (e: Exception) {
            val fail = e as? Fail ?: Fail("BAD_REQUEST", 400, e.message ?: "Bad request")
            status = fail.status
            JSONObject().put("error", JSONObject().put("json", JSONObject().put("message", fail.message)
                .put("data", JSONObject().put("code", fail.code).put("httpStatus", fail.status))))
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun startSession(exchange: HttpExchange, account: Account): JSONObject {
        val id = UUID.randomUUID().toString()
        sessions[id] = account
        exchange.responseHeaders.add("Set-Cookie", "securevault_session_id=$id; Path=/; HttpOnly")
        return JSONObject().put("email", account.email)
    }

    private fun sessionAccount(exchange: HttpExchange): Account {
        val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("securevault_session_id=") }
        return cookie?.let { sessions[it.substringAfter('=')] } ?: throw Fail("UNAUTHORIZED", 401, "Not signed in")
    }

    private fun ownItem(account: Account, input: JSONObject) =
        account.items.firstOrNull { it.getInt("id") == input.getInt("id") } ?: throw Fail("NOT_FOUND", 404, "Item not found")

    private fun call(procedure: String, input: JSONObject, exchange: HttpExchange): Any {
        when (procedure) {
            "auth.register" -> {
                val email = input.optString("email").trim().lowercase()
                val password = input.optString("password")
                if (email.isEmpty() || password.isEmpty()) throw Fail("BAD_REQUEST", 400, "Email and password are required")
                if (email in accounts) throw Fail("CONFLICT", 409, "An account with this email already exists")
                return startSession(exchange, Account(email, hash(password)).also { accounts[email] = it })
            }
            "auth.login" -> {
                val account = accounts[input.optString("email").trim().lowercase()]
                if (account == null || !matches(input.optString("password"), account.password)) {
                    throw Fail("UNAUTHORIZED", 401, "Invalid email or password")
                }
                if (account.totpSecret != null) {
                    val code = input.optString("totpCode").trim()
                    if (code.isEmpty()) throw Fail("UNAUTHORIZED", 401, "TOTP_REQUIRED")
                    if (!checkTotp(account.totpSecret, code) && !account.backupCodes.remove(code)) {
                        throw Fail("UNAUTHORIZED", 401, "Invalid authentication code")
                    }
                }
                return startSession(exchange, account)
            }
        }
        val account = sessionAccount(exchange)
        return when (procedure) {
            "mfa.totpStatus" -> JSONObject().put("enabled", account.totpSecret != null)
                .put("backupCodesLeft", account.backupCodes.size)
            "mfa.totpBeginSetup" -> {
                val key = totp.createCredentials().also { account.pendingTotp = it }
                JSONObject().put("secret", key.key)
                    .put("otpauthUrl", GoogleAuthenticatorQRGenerator.getOtpAuthTotpURL("SecureVault", account.email, key))
            }
            "mfa.totpConfirmSetup" -> {
                val key = account.pendingTotp ?: throw Fail("BAD_REQUEST", 400, "Two-factor setup was not started")
                if (!checkTotp(key.key, input.optString("code"))) {
                    throw Fail("BAD_REQUEST", 400, "Invalid authentication code")
                }
                account.totpSecret = key.key
                account.pendingTotp = null
                account.backupCodes.clear()
                account.backupCodes += key.scratchCodes.map { it.toString() }
                JSONObject().put("backupCodes", JSONArray(account.backupCodes.toList()))
            }
            "mfa.totpDisable" -> {
                if (!matches(input.optString("password"), account.password)) throw Fail("UNAUTHORIZED", 401, "Wrong password")
                if (!checkTotp(account.totpSecret, input.optString("code"))) throw Fail("BAD_REQUEST", 400, "Invalid authentication code")
                account.totpSecret = null
                account.backupCodes.clear()
                JSONObject().put("enabled", false)
            }
            "auth.hasVault" -> JSONObject().put("hasVault", account.vault != null)
            "auth.initializeVault" -> {
                if (account.vault != null) throw Fail("CONFLICT", 409, "The vault already exists")
                account.masterPassword = hash(input.getString("masterPassword"))
                account.vault = JSONObject(input.toString()).apply { remove("masterPassword") }
                JSONObject().put("success", true)
            }
            "auth.verifyMasterPassword" -> {
                val vault = account.vault ?: throw Fail("NOT_FOUND", 404, "No vault yet")
                if (!matches(input.optString("masterPassword"), account.masterPassword)) {
                    throw Fail("UNAUTHORIZED", 401, "Wrong master password")
                }
                JSONObject().put("vaultKeySalt", vault.getString("vaultKeySalt"))
                    .put("encryptedVaultKey", vault.getString("encryptedVaultKey"))
                    .put("vaultKeyIv", vault.getString("vaultKeyIv"))
            }
            "vault.list" -> JSONArray(account.items.map { JSONObject(it.toString()) })
            "vault.create" -> JSONObject().put("id", nextItemId++).put("type", input.getString("type"))
                .put("name", input.getString("name")).put("encryptedData", input.getString("encryptedData"))
                .put("iv", input.getString("iv")).put("favorite", false).also { account.items += it }
            "vault.update" -> ownItem(account, input).put("name", input.getString("name"))
                .put("encryptedData", input.getString("encryptedData")).put("iv", input.getString("iv"))
            "vault.delete" -> JSONObject().put("success", account.items.remove(ownItem(account, input)))
            else -> throw Fail("NOT_FOUND", 404, "No procedure $procedure")
        }
    }

    companion object {
        /** Runs the stand-in on its own until stopped; the first argument is the port (default 8080). */
        @JvmStatic
        fun main(args: Array<String>) {
            println("SecureVault server stand-in at " + VaultServerStub(args.firstOrNull()?.toInt() ?: 8080).baseUrl)
        }
    }
}
