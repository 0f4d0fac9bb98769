// FakeGitHub — stand-in for GitHub's « Repository contents » REST API (api.github.com), which cannot
// be reached here. Serves exactly what fr.dorsaza.core.GitHubRemoteStore calls, on 127.0.0.1:
//   GET /repos/{owner}/{name}                 -> 200 JSON, or 404
//   GET /repos/{owner}/{name}/contents/{path} -> 200 {type, encoding:"base64", content, sha, ...}, or 404
//   PUT /repos/{owner}/{name}/contents/{path} -> 201 created / 200 updated {content:{sha,...}, commit:{sha}};
//       409 stale sha, 422 sha missing on an existing file (GitHub's answers; both read as a conflict);
//   any request without « Authorization: Bearer <token> » -> 401.
// sha = git blob SHA-1 of the content. Repositories and files live in memory.
// A plain socket server rather than com.sun.net.httpserver: GitHubRemoteStore sends a header with an
// empty name (a blanked literal), which the JDK's HttpURLConnection writes as the line ": " and the JDK
// HttpServer rejects with 400 before any handler runs.
package fr.dorsaza.stubs

import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class FakeGitHub(val token: String) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val repos = HashMap<String, HashMap<String, String>>() // dépôt -> chemin -> contenu

    val baseUrl: String get() = "http://127.0.0.1:${server.localPort}"

    fun createRepo(fullName: String) {
        synchronized(repos) { repos.getOrPut(fullName) { HashMap() } }
    }

    /** Contenu décodé du fichier, ou null s'il est absent. */
    fun file(fullName: String, path: String): String? =
        synchronized(repos) { repos[fullName]?.get(path.trim('/')) }

    /** Écrit le fichier comme le ferait un autre appareil (le sha change). */
    fun putFile(fullName: String, path: String, content: String) {
        synchronized(repos) { repos.getOrPut(fullName) { HashMap() }[path.trim('/')] = content }
    }

    fun start(): FakeGitHub {
        thread(isDaemon = true, name = "FakeGitHub") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
        return this
    }

    override fun close() = server.close()

    private fun serve(socket: Socket) {
        socket.soTimeout = 10_000
        val input = socket.getInputStream().buffered()
        val requestLine = readLine(input) ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon >= 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        val body = String(input.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0), Charsets.UTF_8)
        val parts = requestLine.split(' ')
        val (code, json) = try {
            handle(parts[0], URI(parts[1]).path, headers["authorization"], body)
        } catch (e: Exception) {
            400 to message("Problems parsing request: ${e.javaClass.simpleName}")
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $code ${REASONS[code] ?: "Error"}\r\n" +
            "Content-Type: application/json; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        socket.getOutputStream().run { write(head.toByteArray(Charsets.ISO_8859_1)); write(bytes); flush() }
    }

    private fun handle(method: String, path: String, auth: String?, body: String): Pair<Int, JsonObject> {
        if (auth != "Bearer $token" && auth != "token $token") return 401 to message("Bad credentials")
        val match = Regex("/repos/([^/]+/[^/]+)(?:/contents/(.+))?").matchEntire(path.trimEnd('/'))
            ?: return 404 to message("Not Found")
        val repo = match.groupValues[1]
        val filePath = match.groupValues[2]
        synchronized(repos) {
            val files = repos[repo] ?: return 404 to message("Not Found")
            if (filePath.isEmpty()) {
                if (method != "GET") return 405 to message("Method Not Allowed")
                return 200 to buildJsonObject { put("full_name", repo); put("name", repo.substringAfter('/')); put("private", true) }
            }
            val current = files[filePath]
            when (method) {
                "GET" -> return if (current == null) 404 to message("Not Found") else 200 to buildJsonObject {
                    put("type", "file")
                    describe(filePath, current)
                    put("encoding", "base64")
                    // Comme GitHub : base64 coupé en lignes de 60 caractères.
                    put("content", String(Base64.getMimeEncoder(60, "\n".toByteArray()).encode(current.toByteArray())) + "\n")
                }
                "PUT" -> {
                    val request = Json.parseToJsonElement(body).jsonObject
                    val sha = request["sha"]?.jsonPrimitive?.content
                    if (current != null && sha == null) return 422 to message("Invalid request.\n\n\"sha\" wasn't supplied.")
                    if (sha != null && (current == null || sha != blobSha(current))) {
                        return 409 to message("$filePath does not match $sha")
                    }
                    val encoded = request["content"]?.jsonPrimitive?.content ?: return 422 to message("content missing")
                    val content = String(Base64.getMimeDecoder().decode(encoded), Charsets.UTF_8)
                    files[filePath] = content
                    return (if (current == null) 201 else 200) to buildJsonObject {
                        putJsonObject("content") { describe(filePath, content) }
                        putJsonObject("commit") { put("sha", blobSha(filePath + content)) }
                    }
                }
                else -> return 405 to message("Method Not Allowed")
            }
        }
    }

    private fun JsonObjectBuilder.describe(path: String, content: String) {
        put("name", path.substringAfterLast('/'))
        put("path", path)
        put("sha", blobSha(content))
        put("size", content.toByteArray().size)
    }

    private fun message(text: String) = buildJsonObject { put("message", text) }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().removeSuffix("\r")
            line.append(c.toChar())
        }
    }

    companion object {
        private val REASONS = mapOf(
            200 to "OK", 201 to "Created", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found",
            405 to "Method Not Allowed", 409 to "Conflict", 422 to "Unprocessable Entity",
        )

        /** SHA-1 d'un blob git : « blob <taille>\0 » suivi des octets. */
        fun blobSha(content: String): String {
            val bytes = content.toByteArray(Charsets.UTF_8)
            val digest = MessageDigest.getInstance("SHA-1")
            digest.update("blob ${bytes.size}\u0000".toByteArray())
            return digest.digest(bytes).joinToString("") { "%02x".format(it) }
        }
    }
}
