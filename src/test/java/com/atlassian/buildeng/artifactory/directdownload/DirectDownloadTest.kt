package com.atlassian.buildeng.artifactory.directdownload

import com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin.DownloadAltResponseContext
import com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin.PluginContext
import com.atlassian.buildeng.artifactory.directdownload.signing.S3Verifier
import com.atlassian.buildeng.artifactory.directdownload.signing.getEnvOrException
import directdownload.shadow.ch.qos.logback.classic.Logger
import directdownload.shadow.ch.qos.logback.classic.spi.ILoggingEvent
import directdownload.shadow.ch.qos.logback.core.read.ListAppender
import directdownload.shadow.org.slf4j.LoggerFactory
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.HexFormat
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.CurrentUser
import standin.FolderRepositories
import standin.HttpRequest
import standin.Plugin
import standin.S3StandIn
import standin.SimpleRepoPath

class DirectDownloadTest {
    companion object {
        const val BUCKET = "artifacts"
        val root: File = Files.createTempDirectory("directdownload").toFile()
        val s3 = "https://127.0.0.1:${S3StandIn.start(File(root, "s3"))}"
        val repositories = FolderRepositories(File(root, "repositories").apply {
            mkdirs()
            resolve("repositories.properties").writeText(
                "libs.type=local\ndebian.type=local\ndebian.packageType=debian\ndocker.type=remote\ndocker.packageType=docker\n" +
                    "docker-cache.type=local\ndocker-cache.packageType=docker\nnuget.type=virtual\nnuget.packageType=nuget\n" +
                    "nuget.members=nuget-local\nnuget-local.type=local\npass.type=remote\npass.storeArtifactsLocally=false\n"
            )
        })

        init {
            val privateKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().private
            val pem = "-----BEGIN PRIVATE KEY-----\n${Base64.getMimeEncoder().encodeToString(privateKey.encoded)}\n-----END PRIVATE KEY-----"
            mapOf(
                "CF_DISTRIBUTION_URL" to "https://cdn.example/", "CF_KEY_ID" to "KEY-ID", "S3_BUCKET" to BUCKET,
                "CF_PRIVATE_KEY" to Base64.getEncoder().encodeToString(pem.toByteArray()),
                "javax.net.ssl.trustStore" to "stubs/src/main/resources/s3proxy.p12", "javax.net.ssl.trustStorePassword" to "password"
            ).forEach(System::setProperty)
        }

        /** Writes a random binary to [repo] and to [buckets] under its filestore key, which it returns. */
        fun put(repo: String, path: String, size: Int = 200_000, vararg buckets: String = arrayOf(BUCKET)): String {
            val bytes = Random.nextBytes(size)
            val sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes))
            val key = "filestore/${sha1.take(2)}/$sha1"
            (buckets.map { "s3/$it/$key" } + "repositories/$repo/$path").forEach { File(root, it).apply { parentFile.mkdirs() }.writeBytes(bytes) }
            return key
        }

        fun request(repo: String, path: String, vararg headers: Pair<String, String>) =
            HttpRequest("/artifactory/$repo/$path", SimpleRepoPath(repo, path), headers.associate { (name, value) -> name to listOf(value) })

        fun download(repo: String, path: String, vararg headers: Pair<String, String>): DownloadAltResponseContext {
            val request = request(repo, path, *headers)
            return DirectDownload.handleDownloadAltResponse(request, repositories.resolve(request.repoPath), PluginContext(repositories, CurrentUser("alice")))
        }
    }

    @Test
    fun `redirects to a CloudFront URL signed for 10 minutes, from 100 KB on`() {
        val key = put("libs", "naïve.jar", size = 100 * 1024)
        val answer = download("libs", "naïve.jar")
        assertEquals(answer.copy(statusCode = 302, message = "OK", contentLength = 2), answer)
        val location = answer.headers.getValue("Location")
        val overrides = "response-content-type=application%2Fjava-archive&response-content-disposition=attachment%3B%20filename%2A%3DUTF-8%27%27na%25C3%25AFve.jar"
        assertTrue(location.startsWith("https://cdn.example/$key?$overrides&Expires=") && location.endsWith("&Key-Pair-Id=KEY-ID"), location)
        assertEquals(Instant.now().epochSecond + 600.0, location.substringAfter("Expires=").substringBefore('&').toDouble(), 5.0)
    }

    @Test
    fun `redirects to S3 for a named bucket or a debian repository, and the URL fetches the binary`() {
        val key = put("libs", "lib.jar", buckets = arrayOf("other"))
        val location = download("libs", "lib.jar", DirectDownload.DESIRED_BUCKET_HEADER to "other").headers.getValue("Location")
        assertTrue(location.startsWith("$s3/other/$key?"), location)
        assertArrayEquals(File(root, "repositories/libs/lib.jar").readBytes(), URI(location).toURL().readBytes())

        val debianKey = put("debian", "pool/a.deb")
        assertTrue(download("debian", "pool/a.deb").headers.getValue("Location").startsWith("$s3/$BUCKET/$debianKey?"))
    }

    @Test
    fun `blind-signs docker remote caches and nuget requests`() {
        put("docker-cache", "image/layer.tar")
        put("nuget-local", "package.nupkg")
        for (answer in listOf(download("docker", "image/layer.tar"), download("nuget", "package.nupkg"))) {
            assertEquals(answer.copy(statusCode = 200, message = "OK", contentLength = 2), answer)
            assertEquals(setOf("rt-cf-location", "rt-s3-location"), answer.headers.keys)
            assertTrue(answer.headers.getValue("rt-cf-location").startsWith("https://cdn.example/filestore/"))
            assertTrue(answer.headers.getValue("rt-s3-location").startsWith("$s3/$BUCKET/filestore/"))
        }
    }

    @Test
    fun `leaves the download to Artifactory`() {
        put("libs", "asked.jar")
        put("libs", "small.jar", size = 100 * 1024 - 1)
        put("pass", "passed-through.jar")
        put("docker-cache", "image/manifest.json")
        put("libs", "not-in-s3.jar", buckets = emptyArray())
        put("unconfigured", "error.jar")
        listOf(
            download("libs", "asked.jar", DirectDownload.NO_REDIRECT_HEADER to "true"),
            download("libs", "missing.jar"),
            download("libs", "small.jar"),
            download("pass", "passed-through.jar"),
            download("docker", "image/manifest.json"),
            download("libs", "not-in-s3.jar"),
            download("unconfigured", "error.jar")
        ).forEach { assertEquals(DownloadAltResponseContext(), it) }
    }

    @Test
    fun `records one download event, and each line of a request carries its uri and user`() {
        val logger = LoggerFactory.getLogger(log.name) as Logger
        val appender = ListAppender<ILoggingEvent>().apply { start() }
        logger.addAppender(appender)
        put("libs", "logged.jar", size = 10)
        download("libs", "logged.jar")
        logger.detachAppender(appender)
        assertEquals(listOf("ArtifactDownloadEvent(isDirectDownloadEligible=false)"), appender.list.map { it.formattedMessage }.filter { "Event" in it })
        appender.list.forEach { assertEquals(mapOf("uri" to "/artifactory/libs/logged.jar", "user" to "alice"), it.mdcPropertyMap) }
    }

    @Test
    fun `remembers an S3 miss for 5 seconds and a hit for good`() {
        val key = "filestore/cache/${System.nanoTime()}"
        val file = File(root, "s3/$BUCKET/$key")
        assertFalse(S3Verifier.isInS3(BUCKET, key))
        file.apply { parentFile.mkdirs() }.writeText("binary")
        assertFalse(S3Verifier.isInS3(BUCKET, key))
        Thread.sleep(5_100)
        assertTrue(S3Verifier.isInS3(BUCKET, key))
        file.delete()
        assertTrue(S3Verifier.isInS3(BUCKET, key))
    }

    @Test
    fun `reads a setting from a system property first, and names a missing one`() {
        System.setProperty("PATH", "from-property")
        assertEquals("from-property", getEnvOrException("PATH"))
        assertEquals("Environment variable 'NOT_SET' must be set", assertThrows<IllegalArgumentException> { getEnvOrException("NOT_SET") }.message)
    }

    @Test
    fun `the plugin script hands downloads to the plugin, and its execution switches it off and on`() {
        val plugin = Plugin(File("src/main/groovy/directDownload.groovy"), repositories, CurrentUser())
        put("libs", "started.jar")
        val request = request("libs", "started.jar")
        assertEquals(302, plugin.download(request, request.repoPath).status)
        try {
            plugin.execute("directDownload", mapOf("enabled" to listOf("false")))
            assertEquals(-1, plugin.download(request, request.repoPath).status)
        } finally {
            plugin.execute("directDownload", mapOf("enabled" to listOf("true")))
        }
        assertEquals(302, plugin.download(request, request.repoPath).status)
    }
}
