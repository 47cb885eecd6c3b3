/*
 * Answers the /v1/account/ paths on a free loopback port. login compares the password with
 * accounts, devices returns the given list, and taskfiles/<task> records each POSTed body's size
 * under ids f1, f2 and so on and lists them; any other path gets a 404.
 */
package com.mellabex.thermal.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the maker's cloud service (not reachable here): a small HTTP server on
 * 127.0.0.1 that serves the CloudApi paths. It checks logins against its accounts, lists its
 * devices, keeps the files uploaded to each task and lists them.
 */
class CloudServer(private val accounts: Map<String, String>, private val devices: List<Map<String, String>>) : AutoCloseable {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = ConcurrentHashMap<String, CopyOnWriteArrayList<Map<String, Any>>>()
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/v1/account/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/v1/account/")
        val body = ex.requestBody.readBytes()
        val reply: Any = when {
            path == "login" && ex.requestMethod == "POST" -> {
                val req = gson.fromJson(String(body), JsonObject::class.java)
                val ok = accounts[req.get("account")?.asString] == req.get("password")?.asString
                if (ok) mapOf("code" to 0, "token" to "t-" + req.get("account").asString.hashCode().toUInt())
                else mapOf("code" to 401, "message" to "bad account or password")
            }
            path == "devices" -> mapOf("code" to 0, "devices" to devices)
            path.startsWith("taskfiles/") && ex.requestMethod == "POST" -> {
                val list = files.getOrPut(path.removePrefix("taskfiles/")) { CopyOnWriteArrayList() }
                val id = "f${list.size + 1}"
                list += mapOf("fileId" to id, "name" to id, "size" to body.size)
                mapOf("code" to 0, "fileId" to id)
            }
            path.startsWith("taskfiles/") -> mapOf("code" to 0, "files" to files[path.removePrefix("taskfiles/")].orEmpty())
            else -> { ex.sendResponseHeaders(404, -1); return }
        }
        val out = gson.toJson(reply).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, out.size.toLong())
        ex.responseBody.write(out)
    }

    override fun close() = server.stop(0)
}
