/*
 * Stand-in for the app's back end, which can't be had here: a small HTTP server on 127.0.0.1
 * (JDK com.sun.net.httpserver) that does the work of each call HttpApi makes. Users, tokens and
 * orders live in memory; grades come from grades.json beside this file. Register and login data
 * are decrypted with keys derived from the signing digest the server is started with, the way
 * ClashManager derives them. New users start expired, and nothing here extends an expiry or
 * takes a payment: every order stays unpaid.
 */
package stub.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class BackendServer(
    private val signingDigest: String,
    private val latestVersion: Long = 1,
    private val minVersion: Long = 1,
    port: Int = 0
) {
    private class User(val name: String, val password: String, val id: String) {
        var vpnToken = ""
        var phToken = ""
        val expireTime = System.currentTimeMillis()
    }

    private class Order(val no: String, val user: User, val gradeId: Int)

    private val gson = Gson()
    private val users = HashMap<String, User>()
    private val orders = HashMap<String, Order>()
    private val grades = JsonParser.parseString(
        javaClass.classLoader!!.getResource("grades.json")!!.readText()
    ).asJsonArray.map { it.asJsonObject }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/api/hosts") { _, _ -> mapOf("data" to listOf(url)) }
        route("/api/splash") { _, _ -> mapOf("data" to mapOf("exist" to true, "img" to "$url/splash.png")) }
        route("/api/register") { form, _ -> register(form) }
        route("/api/login") { form, _ -> login(form) }
        route("/api/checkLogin") { _, user -> checkLogin(user) }
        route("/api/version") { form, _ -> version(form["version"]!!.toLong()) }
        route("/api/grades") { form, _ -> grades(form) }
        route("/api/pay") { form, user -> pay(user, form["gradeId"]!!.toInt()) }
        route("/api/orderPayment") { form, user -> orderPayment(user, form) }
        route("/api/clientSecret") { form, _ -> clientSecret(form["gradeId"]!!.toInt()) }
        server.createContext("/splash.png") { send(it, "image/png", javaClass.classLoader!!.getResource("splash.png")!!.readBytes()) }
        server.createContext("/download/") { send(it, "application/vnd.android.package-archive", apk(it.requestURI.path)) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(path: String, handler: (Map<String, String>, User?) -> Any) {
        server.createContext(path) { exchange ->
            println("back end: ${exchange.requestMethod} $path")
            val query = exchange.requestURI.rawQuery.orEmpty()
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val form = (query.split('&') + body.split('&')).filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val token = exchange.requestHeaders.getFirst("token").orEmpty()
            val answer = synchronized(this) {
                handler(form, users.values.firstOrNull { token.isNotEmpty() && it.vpnToken == token })
            }
            send(exchange, "application/json; charset=utf-8", gson.toJson(answer).toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun key(name: String): String =
        MessageDigest.getInstance("SHA-256").digest("$name:$signingDigest".toByteArray())
            .joinToString("") { "%02x".format(it) }.substring(0, 16)

    private fun decrypt(hex: String, key: String, iv: String): String? = try {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        String(cipher.doFinal(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
    } catch (e: Exception) {
        null
    }

    /**
     * data is hex AES of a JSON object, under the register key/iv (the start screen) or the
     * ss1/ss2 pair (the register screen); plain fields are taken as they are.
     */
    private fun register(form: Map<String, String>): Any {
        val fields = form["data"]?.let { data ->
            val json = decrypt(data, key("register_key"), key("register_iv")) ?: decrypt(data, key("ss1"), key("ss2"))
                ?: return mapOf("code" to "20001", "message" to "data could not be decrypted")
            gson.fromJson(json, JsonObject::class.java).entrySet().associate { it.key to it.value.asString }
        } ?: form
        val name = fields["androidDevice"] ?: fields["phoneNumber"].orEmpty()
        val password = fields["password"].orEmpty()
        if (name.isEmpty() || password.isEmpty() || password != fields["checkPassword"]) {
            return mapOf("code" to "20002", "message" to "name and matching passwords are required")
        }
        if (name in users) return mapOf("code" to "20062", "message" to "already registered", "data" to mapOf("phoneNumber" to name))
        users[name] = User(name, password, (users.size + 1).toString())
        return mapOf("code" to "10000", "message" to "ok", "data" to mapOf("phoneNumber" to name))
    }

    private fun login(form: Map<String, String>): Any {
        val name = decrypt(form["username"].orEmpty(), key("ss1"), key("ss2"))
        val password = decrypt(form["password"].orEmpty(), key("ss1"), key("ss2"))
        val user = users[name]?.takeIf { it.password == password }
            ?: return mapOf("code" to "20003", "message" to "wrong name or password")
        user.vpnToken = UUID.randomUUID().toString()
        user.phToken = UUID.randomUUID().toString()
        return mapOf("code" to "1000", "data" to mapOf("vpnToken" to user.vpnToken, "phToken" to user.phToken, "userId" to user.id))
    }

    private fun checkLogin(user: User?): Any {
        user ?: return mapOf("code" to 401, "msg" to "not logged in")
        val data = mapOf(
            "expired" to (user.expireTime <= System.currentTimeMillis()),
            "isPerfect" to false,
            "userCommand" to "",
            "vpnExpireTime" to user.expireTime
        )
        return mapOf("code" to 0, "msg" to "ok", "data" to data)
    }

    private fun version(current: Long) = mapOf(
        "code" to 200,
        "data" to mapOf(
            "isForce" to (current < minVersion),
            "isUpgrade" to (current < latestVersion),
            "versionPath" to "$url/download/app-$latestVersion.apk",
            "illustrate" to "version $latestVersion"
        )
    )

    /**
     * A package holding only its version, as the stand-in of the app's update.
     */
    private fun apk(path: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("version.txt"))
            it.write(path.substringAfterLast('/').toByteArray())
        }
        return bytes.toByteArray()
    }

    private fun grades(form: Map<String, String>): Any {
        users.values.firstOrNull { it.id == form["userId"] && it.phToken == form["phToken"] }
            ?: return mapOf("code" to "2001", "message" to "login expired")
        return mapOf("code" to "1000", "data" to mapOf("gradeList" to grades))
    }

    private fun pay(user: User?, gradeId: Int): Any {
        user ?: return mapOf("code" to "2001", "message" to "login expired")
        if (grades.none { it["id"].asInt == gradeId }) return mapOf("code" to "2002", "message" to "no such grade")
        val order = Order(UUID.randomUUID().toString().replace("-", ""), user, gradeId)
        orders[order.no] = order
        val channels = listOf(
            mapOf("payModel" to 10, "payType" to 1, "payChannel" to "Aggregate", "payParam" to "aggregate@alipay"),
            mapOf("payModel" to 10, "payType" to 2, "payChannel" to "Aggregate", "payParam" to "aggregate@wechat"),
            mapOf("payModel" to 11, "payType" to 1, "payChannel" to "Quick", "payParam" to "quick@alipay"),
            mapOf("payModel" to 11, "payType" to 2, "payChannel" to "Quick", "payParam" to "quick@wechat"),
            mapOf("payModel" to 7, "payType" to 1, "payChannel" to "Stripe", "payParam" to "stripe")
        )
        return mapOf("code" to "1000", "data" to mapOf("outTradeNo" to order.no, "payType" to channels))
    }

    private fun orderPayment(user: User?, form: Map<String, String>): Any {
        val order = orders[form["outTradeNo"]]?.takeIf { it.user == user }
            ?: return mapOf("code" to "2003", "message" to "no such order")
        val payUrl = "$url/pay/${order.no}?payModel=${form["payModel"]}&payType=${form["payType"]}"
        return mapOf("code" to "1000", "data" to mapOf("outTradeNo" to order.no, "payUrl" to payUrl))
    }

    private fun clientSecret(gradeId: Int): Any {
        if (grades.none { it["id"].asInt == gradeId }) return mapOf("data" to null)
        val id = UUID.randomUUID().toString().replace("-", "")
        return mapOf("data" to mapOf("clientSecret" to "pi_${id.take(16)}_secret_${id.drop(16)}"))
    }
}
