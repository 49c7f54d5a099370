// Stand-in for Artifactory, the host, which is not rebuilt: repositories in a folder, a user plugin script loaded as
// Artifactory loads it, and downloads served over HTTP on 127.0.0.1 through the script's altResponse hook.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.lang.Binding
import groovy.lang.Closure
import groovy.lang.GroovyClassLoader
import groovy.lang.GroovyObjectSupport
import groovy.lang.GroovyShell
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.HexFormat
import java.util.Properties
import org.artifactory.fs.FileInfo
import org.artifactory.repo.HttpRepositoryConfiguration
import org.artifactory.repo.RepoPath
import org.artifactory.repo.Repositories
import org.artifactory.repo.RepositoryConfiguration
import org.artifactory.request.Request
import org.artifactory.security.Security
import org.codehaus.groovy.runtime.MethodClosure

data class SimpleRepoPath(override val repoKey: String, override val path: String) : RepoPath {
    override val name: String get() = path.substringAfterLast('/')
}

open class Configuration(override val key: String, override val type: String, override val packageType: String) : RepositoryConfiguration

class RemoteConfiguration(key: String, packageType: String, override val isStoreArtifactsLocally: Boolean) :
    Configuration(key, "remote", packageType), HttpRepositoryConfiguration

/** One subfolder a repository; repositories.properties gives each `<key>.type`, packageType, storeArtifactsLocally, members. */
class FolderRepositories(private val root: File) : Repositories {
    private val settings = Properties().apply { File(root, "repositories.properties").reader().use(::load) }

    private fun storesLocally(key: String) = settings.getProperty("$key.storeArtifactsLocally", "true").toBoolean()

    fun file(repoPath: RepoPath) = File(root, "${repoPath.repoKey}/${repoPath.path}")

    /** A virtual resolves to its first member holding the path, a remote that stores artifacts to its `-cache`. */
    fun resolve(repoPath: RepoPath): RepoPath = when (settings.getProperty("${repoPath.repoKey}.type")) {
        "virtual" -> settings.getProperty("${repoPath.repoKey}.members").split(',')
            .map { resolve(SimpleRepoPath(it.trim(), repoPath.path)) }.firstOrNull(::exists) ?: repoPath
        "remote" -> if (storesLocally(repoPath.repoKey)) SimpleRepoPath("${repoPath.repoKey}-cache", repoPath.path) else repoPath
        else -> repoPath
    }

    override fun getRepositoryConfiguration(repoKey: String): RepositoryConfiguration {
        val type = settings.getProperty("$repoKey.type") ?: error("No repository $repoKey")
        val packageType = settings.getProperty("$repoKey.packageType", "generic")
        return if (type == "remote") RemoteConfiguration(repoKey, packageType, storesLocally(repoKey)) else Configuration(repoKey, type, packageType)
    }

    override fun exists(repoPath: RepoPath) = file(repoPath).isFile

    override fun getFileInfo(repoPath: RepoPath): FileInfo {
        val file = file(repoPath)
        return object : FileInfo {
            override val size = file.length()
            override val sha1: String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(file.readBytes()))
            override val mimeType = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        }
    }
}

class HttpRequest(override val uri: String, override val repoPath: RepoPath, private val headers: Map<String, List<String>>) : Request {
    override fun getHeaderValues(headerName: String) = headers[headerName]?.let { Collections.enumeration(it) }
}

class CurrentUser(override var currentUsername: String = "anonymous") : Security

/** What an altResponse closure sets; status -1 leaves the download to Artifactory. */
class AltResponse {
    var status = -1
    var message: String? = null
    var size = -1L
    var headers: Map<String, String> = emptyMap()
}

/** A user plugin script, with [repositories] and [security] bound and the plugin's jars on its classpath. */
class Plugin(script: File, repositories: Repositories, security: Security, classpath: List<File> = emptyList()) : GroovyObjectSupport() {
    private val hooks = mutableMapOf<String, Closure<*>>()

    init {
        val loader = GroovyClassLoader(javaClass.classLoader).apply { classpath.forEach { addURL(it.toURI().toURL()) } }
        val register = MethodClosure(this, "register")
        val binding = Binding(mapOf("repositories" to repositories, "security" to security, "download" to register, "executions" to register))
        GroovyShell(loader, binding).evaluate(script)
    }

    /** Runs a download or executions block, whose calls land in invokeMethod. */
    fun register(block: Closure<*>) {
        block.delegate = this
        block.resolveStrategy = Closure.DELEGATE_FIRST
        block.call()
    }

    override fun invokeMethod(name: String, args: Any?): Any? {
        hooks[name] = (args as Array<*>).last() as Closure<*>
        return null
    }

    fun download(request: Request, responseRepoPath: RepoPath) = AltResponse().also { response ->
        val altResponse = hooks.getValue("altResponse").let { it.rehydrate(response, it.owner, it.thisObject) }
        altResponse.resolveStrategy = Closure.DELEGATE_FIRST
        altResponse.call(request, responseRepoPath)
    }

    fun execute(name: String, params: Map<String, List<String>>) = hooks.getValue(name).call(params)
}

private const val EXECUTE = "api/plugins/execute/"

/** Arguments: port, repositories folder, S3 folder, plugin script, plugin jar. */
fun main(args: Array<String>) {
    val (port, repositoriesFolder, s3Folder, script, jar) = args
    S3StandIn.start(File(s3Folder))
    val repositories = FolderRepositories(File(repositoriesFolder))
    val security = CurrentUser()
    val plugin = Plugin(File(script), repositories, security, listOf(File(jar)))
    HttpServer.create(InetSocketAddress("127.0.0.1", port.toInt()), 0).apply {
        createContext("/artifactory/") { exchange -> exchange.use { serve(it, repositories, security, plugin) } }
    }.start()
    println("Artifactory stand-in on http://127.0.0.1:$port/artifactory/")
}

private fun serve(exchange: HttpExchange, repositories: FolderRepositories, security: CurrentUser, plugin: Plugin) {
    val path = exchange.requestURI.path.removePrefix("/artifactory/")
    security.currentUsername = exchange.requestHeaders.getFirst("Authorization")
        ?.let { String(Base64.getDecoder().decode(it.removePrefix("Basic "))).substringBefore(':') } ?: "anonymous"
    if (path.startsWith(EXECUTE)) {
        val params = exchange.requestURI.query.orEmpty().removePrefix("params=").split(';').filter(String::isNotEmpty)
            .associate { it.substringBefore('=') to it.substringAfter('=').split(',') }
        plugin.execute(path.removePrefix(EXECUTE), params)
        exchange.sendResponseHeaders(200, -1)
        return
    }
    val requested = SimpleRepoPath(path.substringBefore('/'), path.substringAfter('/'))
    val resolved = repositories.resolve(requested)
    val answer = plugin.download(HttpRequest(exchange.requestURI.toString(), requested, exchange.requestHeaders), resolved)
    when {
        answer.status != -1 -> {
            answer.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(answer.status, answer.size)
            exchange.responseBody.write(answer.message.orEmpty().toByteArray())
        }
        repositories.exists(resolved) -> {
            val file = repositories.file(resolved)
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(exchange.responseBody) }
        }
        else -> exchange.sendResponseHeaders(404, -1)
    }
}
