/*
 * Stand-in for the school's backend server (a separate program that cannot be had here), for
 * tests and local runs. A JDK HttpServer on a loopback port answers each request from the JSON
 * files of a data folder given at start: for "/finance/x.php" it sends
 * <folder>/finance/x.php.<name>=<value>.json for the first parameter of the query or the JSON body
 * that has such a file, else <folder>/finance/x.php.<action>.json when either carries `action`,
 * else <folder>/finance/x.php.json, else 404. It holds no data of its own and records every request
 * (method, path, query, body as text and as bytes) for the caller to read. Alone:
 * `SchoolServerStub <folder> [port]`.
 */
package com.dortarel.edumanage.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SchoolServerStub(private val data: Path, port: Int = 0) : AutoCloseable {
    data class Request(val method: String, val path: String, val query: String, val body: String, val authorization: String?, val bytes: ByteArray)

    val requests: MutableList<Request> = CopyOnWriteArrayList()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Base URL to store as the school's `urlApi`. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/", ::answer)
        server.start()
    }

    private fun answer(exchange: HttpExchange) = exchange.use {
        val path = it.requestURI.path
        val query = it.requestURI.rawQuery.orEmpty()
        val bytes = it.requestBody.readBytes()
        val body = bytes.decodeToString()
        requests += Request(it.requestMethod, path, query, body, it.requestHeaders.getFirst("Authorization"), bytes)
        val params = query.split('&').filter { p -> '=' in p }.map { p -> p.split('=', limit = 2).map { v -> URLDecoder.decode(v, "UTF-8") } } +
            runCatching { (Json.parseToJsonElement(body) as JsonObject).mapNotNull { (k, v) -> (v as? JsonPrimitive)?.let { listOf(k, v.content) } } }.getOrDefault(emptyList())
        val action = params.firstOrNull { p -> p[0] == "action" }?.get(1)
        val base = data.resolve(path.trimStart('/')).toString()
        val file = (params.map { (k, v) -> "$base.$k=$v.json" } + listOfNotNull(action?.let { a -> "$base.$a.json" }, "$base.json"))
            .firstNotNullOfOrNull { f -> runCatching { Paths.get(f).takeIf(Files::isRegularFile) }.getOrNull() }
        if (file == null) {
            it.sendResponseHeaders(404, -1)
        } else {
            val bytes = Files.readAllBytes(file)
            it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    override fun close() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = SchoolServerStub(Paths.get(args[0]), args.getOrNull(1)?.toInt() ?: 8080)
            println("École (stand-in) : ${stub.url}")
        }
    }
}
