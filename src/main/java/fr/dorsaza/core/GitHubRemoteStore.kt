/*
 * Reads and writes one file of a GitHub repository, giving its text and the blob sha that acts as
 * its version. read fetches the JSON metadata and decodes the embedded base64, or asks again for
 * the raw representation. On a 404, read probes the repository itself to tell a missing file apart
 * from an inaccessible repository. write sends the content with the optional sha and returns the
 * new sha, which the caller passes to the next write. Every call goes through request, and
 * mapError turns HTTP statuses into RemoteException subclasses.
 */
package fr.dorsaza.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Lecture et écriture d'un fichier unique via l'API « Repository contents » de
 * GitHub. Le fichier voyage en base64 et son `sha` sert de version pour les
 * écritures conditionnelles.
 *
 * Le jeton n'est utilisé que dans l'en-tête `Authorization` et n'apparaît jamais
 * dans les messages d'erreur.
 */
class GitHubRemoteStore(
    private val baseUrl: String,
    private val repo: String,
    private val path: String,
    private val token: String,
    private val commitMessage: String = "Synchronisation Suivi finances",
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 20_000,
) : RemoteStore {

    /**
     * Unknown keys are ignored because only sha, encoding and content are read from responses.
     */
    private val json = Json { ignoreUnknownKeys = true }

    init {
        // Config is checked at construction, so a bad value fails before any request: "owner/name"
        // passes, while "owner" or "a/b/c" fail.
        require(Regex("^[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$").matches(repo)) { "Le dépôt doit être de la forme proprietaire/nom" }
        require(path.isNotBlank()) { "Le nom du fichier est vide" }
        require(token.isNotBlank()) { "Le jeton est vide" }
    }

    private val repoUrl get() = baseUrl.trimEnd('/') + "/repos/" + repo

    // Chaque segment est encodé séparément ; « / » garde son sens de séparateur.
    private val fileUrl get() = repoUrl + "/contents/" + path
        .trim('/')
        .split('/')
        .joinToString("/") { encode(it) }

    override fun read(): RemoteFile? {
        val res = request("GET", fileUrl, ACCEPT_JSON, null)
        if (res.code == 200) {
            val element = try {
                json.parseToJsonElement(res.body)
            } catch (_: Exception) {
                throw RemoteProtocolException("Réponse de GitHub illisible")
            }
            // Une réponse en tableau signifie que le chemin désigne un dossier.
            if (element is JsonArray) {
                throw RemoteProtocolException("Le chemin « $path » est un dossier, pas un fichier")
            }
            val obj = element as? JsonObject
                ?: throw RemoteProtocolException("Réponse de GitHub inattendue")
            val version = obj["sha"]?.jsonPrimitive?.content
                ?: throw RemoteProtocolException("Réponse de GitHub sans identifiant de version")
            val content = if (obj["encoding"]?.jsonPrimitive?.content == "base64") {
                val raw = obj["content"]?.jsonPrimitive?.content.orEmpty()
                // GitHub splits the base64 content into lines, and the basic Java decoder rejects
                // line-break characters, so they are stripped first.
                val cleaned = raw.replace("\n", "").replace("\r", "")
                try {
                    String(Base64.getDecoder().decode(cleaned), Charsets.UTF_8)
                } catch (_: IllegalArgumentException) {
                    throw RemoteProtocolException("Contenu base64 invalide")
                }
            } else {
                // La représentation « raw » renvoie le contenu en clair, pas la
                // métadonnée JSON.
                val raw = request("GET", fileUrl, ACCEPT_RAW, null)
                if (raw.code != 200) throw mapError(raw)
                raw.body
            }
            return RemoteFile(content, version)
        }
        // Any status other than 200 or 404 maps straight to an error; a 404 may mean either the
        // file or the repository is missing.
        if (res.code != 404) throw mapError(res)
        // « Fichier absent » ne doit pas être confondu avec « dépôt inaccessible ».
        return if (repositoryExists()) null else throw notFound()
    }

    /**
     * A null sha creates the file. With a sha, GitHub accepts the write only if the sha still
     * matches; otherwise it answers 409 or 422, which mapError turns into a conflict.
     */
    override fun write(content: String, sha: String?): String {
        val body = buildJsonObject {
            put("message", commitMessage)
            put("content", Base64.getEncoder().encodeToString(content.toByteArray(Charsets.UTF_8)))
            if (sha != null) put("sha", sha)
        }.toString()
        val res = request("PUT", fileUrl, ACCEPT_JSON, body)
        // 200 means an update and 201 a creation; both carry the new sha.
        if (res.code == 200 || res.code == 201) {
            return try {
                // A missing content or sha field fails the !! checks, and the catch turns that
                // into a protocol exception.
                json.parseToJsonElement(res.body)
                    .jsonObject["content"]!!.jsonObject["sha"]!!.jsonPrimitive.content
            } catch (_: Exception) {
                throw RemoteProtocolException("Réponse de GitHub inattendue après l'écriture")
            }
        }
        throw mapError(res, writing = true)
    }

    private fun repositoryExists(): Boolean {
        val res = request("GET", repoUrl, ACCEPT_JSON, null)
        return when (res.code) {
            200 -> true
            404 -> false
            else -> throw mapError(res)
        }
    }

    private fun notFound() = RemoteNotFoundException(
        "" + repo + " » introuvable, ou le jeton n'y a pas accès"
    )

    /**
     * Order matters: a rate-limited 403 must be checked before the generic 403. 409 and 422 count
     * as conflicts only when writing. For example, a 422 on read gives "Réponse inattendue (HTTP
     * 422)", and a 503 gives a network exception.
     */
    private fun mapError(res: Response, writing: Boolean = false): RemoteException = when {
        res.code == 401 -> RemoteAuthException("Jeton refusé ou expiré")
        res.code == 403 && isRateLimited(res) ->
            RemoteNetworkException("Limite de requêtes GitHub atteinte, nouvel essai plus tard")
        res.code == 403 -> RemoteAuthException(
            "Accès refusé : vérifie les permissions du jeton (Contents : lecture et écriture)"
        )
        res.code == 404 -> notFound()
        res.code == 429 -> RemoteNetworkException("Trop de requêtes, nouvel essai plus tard")
        (res.code == 409 || res.code == 422) && writing ->
            RemoteConflictException("Le fichier a été modifié entre-temps")
        res.code >= 500 ->
            RemoteNetworkException("GitHub est momentanément indisponible (HTTP ${res.code})")
        else -> RemoteProtocolException("Réponse inattendue de GitHub (HTTP ${res.code})")
    }

    /**
     * request lowercases header names, so this lookup works whatever case the server used.
     */
    private fun isRateLimited(res: Response): Boolean =
        res.headers["x-ratelimit-remaining"] == "0" ||
            res.body.contains("rate limit", ignoreCase = true)

    /**
     * Setup and sending are in one try and reading the response in another. An IOException in
     * either becomes RemoteNetworkException, whose message holds only the exception class name,
     * not the URL or token. finally always releases the connection.
     */
    private fun request(method: String, url: String, accept: String, body: String?): Response {
        var connection: HttpURLConnection? = null
        try {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                connection = conn
                conn.requestMethod = method
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Accept", accept)
                conn.setRequestProperty("", API_VERSION)
                conn.setRequestProperty("User-Agent", USER_AGENT)
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            } catch (e: IOException) {
                throw RemoteNetworkException("Réseau indisponible : ${e.javaClass.simpleName}", e)
            }
            return try {
                val conn = connection!!
                val code = conn.responseCode
                // For codes 400 and above the body comes from errorStream, which can be null; the
                // ?. then yields an empty body.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
                // headerFields holds the status line under a null key, which is dropped; only the
                // first value of each header is kept.
                val headers = conn.headerFields
                    .filterKeys { it != null }
                    .mapKeys { it.key.lowercase() }
                    .mapValues { it.value.firstOrNull().orEmpty() }
                Response(code, text, headers)
            } catch (e: IOException) {
                throw RemoteNetworkException("Réseau indisponible : ${e.javaClass.simpleName}", e)
            }
        } finally {
            connection?.disconnect()
        }
    }

    private class Response(val code: Int, val body: String, val headers: Map<String, String>)

    /**
     * URLEncoder uses form encoding, turning a space into "+"; the replace turns it into %20 for a
     * path, so "mes comptes.json" becomes "mes%20comptes.json". A literal "+" is already %2B, so
     * it is left alone.
     */
    private fun encode(segment: String): String =
        URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

    private companion object {
        private const val ACCEPT_JSON = "application/vnd.github+json"
        /**
         * Asks GitHub for the file bytes as the response body instead of JSON metadata.
         */
        private const val ACCEPT_RAW = "application/vnd.github.raw+json"
        private const val API_VERSION = ""
        private const val USER_AGENT = "suivi-finances"
    }
}
