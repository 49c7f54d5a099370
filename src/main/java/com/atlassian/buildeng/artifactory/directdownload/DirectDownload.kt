/*
 * Decides, on each Artifactory download hook, whether the client should get a signed S3 or
 * CloudFront URL for the artifact instead of the file itself. handleDownloadAltResponse sets
 * logging context and calls processDownloadAltResponse. That method runs the early-exit checks
 * and, if none fires, applies the signing process chosen by package type to a fresh
 * DownloadAltResponseContext. Signing either sets a Location header with status 302 or returns
 * both signed URLs in headers with status 200. An exception inside processing is logged and
 * answered with a default context.
 */
package com.atlassian.buildeng.artifactory.directdownload

import com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin.DownloadAltResponseContext
import com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin.PluginContext
import com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin.isPassThroughRemote
import com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin.isRemoteCache
import com.atlassian.buildeng.artifactory.directdownload.logging.DiagnosisContext
import com.atlassian.buildeng.artifactory.directdownload.logging.EventRecorder
import com.atlassian.buildeng.artifactory.directdownload.signing.S3Verifier
import com.atlassian.buildeng.artifactory.directdownload.signing.Signer
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import directdownload.shadow.org.slf4j.MDC
import java.util.concurrent.atomic.AtomicBoolean
import org.artifactory.repo.RepoPath
import org.artifactory.request.Request

object DirectDownload {
    const val NO_REDIRECT_HEADER = "rt-no-redirect"
    const val DESIRED_BUCKET_HEADER = "rt-s3-bucket"

    /**
     * Shared switch read at the start of every request; when false, shouldExitEarly stops before
     * any other check.
     */
    val enabled = AtomicBoolean(true)

    /**
     * No size limit or expiry is set, so one S3 signer per distinct bucket name lives as long as
     * this object.
     */
    private val s3Signers = CacheBuilder.newBuilder().build<String, Signer>()
    private val cloudFrontSigner = Signer.CloudFrontSigner.fromEnvironment()

    /**
     * Handles the downloadAltResponse hook and determines whether a download should be redirected to an
     * S3-hosted artifact.
     */
    fun handleDownloadAltResponse(request: Request, repoPath: RepoPath, pluginContext: PluginContext): DownloadAltResponseContext {
        // URI and user go into the MDC so every log line for this request carries them; the
        // finally block removes them even when construction below throws.
        val mdcParams = listOf("uri" to request.uri, "user" to pluginContext.security.currentUsername)
        try {
            mdcParams.forEach { (key, value) -> MDC.put(key, value) }
            // Built outside runCatching, so an exception here reaches the caller without event
            // recording; only the MDC cleanup runs.
            val downloadRequest = DownloadRequest(request, repoPath, pluginContext)
            return runCatching { processDownloadAltResponse(downloadRequest) }
                .onFailure { error -> log.error(error) { "An exception was caught while processing the downloadAtlResponse request" } }
                .also {
                    // Runs on success and failure alike, since also precedes getOrElse; clearing
                    // afterwards keeps this request's diagnosis values out of the next recording.
                    EventRecorder.recordArtifactDownload(DiagnosisContext.get())
                    DiagnosisContext.clear()
                }
                .getOrElse { DownloadAltResponseContext() }
        } finally {
            mdcParams.forEach { (key, _) -> MDC.remove(key) }
        }
    }


    private fun processDownloadAltResponse(downloadRequest: DownloadRequest) : DownloadAltResponseContext {
        val downloadAltResponseContext = DownloadAltResponseContext()
        if (shouldExitEarly(downloadRequest)) {
            return downloadAltResponseContext
        }

        // Set only after every early-exit check passed, so the recorded event separates eligible
        // downloads from skipped ones.
        DiagnosisContext.update { it.copy(isDirectDownloadEligible = true) }

        // This call finds the appropriate signing process and runs it on downloadAltResponseContext. It then decorates
        // downloadAltResponseContext with a custom status message and content length.
        return getSigningProcess(downloadRequest)
                .invoke(downloadAltResponseContext)
                .copy(message = "OK", contentLength = 2)
    }


    /**
     * The when stops at the first true branch; S3Verifier.isInS3 is last, so S3 is only queried
     * once all the local checks have passed.
     */
    private fun shouldExitEarly(request: DownloadRequest) : Boolean {
        return when {
            !enabled.get() -> {
                log.debug { "The plugin is disabled" }
                true
            }
            request.noRedirectHeaderPresent -> {
                log.info { "Client asked explicitly to not be redirected" }
                true
            }
            !request.artifactInArtifactory -> {
                log.debug { "Remote artifact ${request.artifact.name} is not in Artifactory yet, can't serve it from S3" }
                true
            }
            // For example, a 102399-byte artifact is below the 102400-byte threshold and exits
            // here; one of exactly 102400 bytes continues.
            request.artifact.size < MIN_ARTIFACT_SIZE -> {
                log.debug { "Artifact too small to necessitate a redirect, ${request.artifact.size} < $MIN_ARTIFACT_SIZE" }
                true
            }
            request.resolvedRepo.isPassThroughRemote -> {
                log.debug { "Repositories that don't store artifacts locally should not be redirected" }
                true
            }
            request.resolvedRepo.packageType == "docker" && request.artifact.name == "manifest.json" -> {
                log.debug { "Cannot redirect docker manifest.json" }
                true
            }
            !S3Verifier.isInS3(request.s3Bucket, request.artifact.s3Path) -> {
                log.warn { "Artifact not yet in S3" }
                true
            }
            else -> false
        }
    }

    /**
     * Blind signing returns the signed CloudFront and S3 URLs to the resolved artifact in response headers,
     * with status 200.
     *
     * Redirect signing redirects the client with status 302 to a signed CloudFront or S3 URL.
     */
    private fun getSigningProcess(request: DownloadRequest) : (DownloadAltResponseContext) -> DownloadAltResponseContext {
        // Docker remote caches and NuGet get blind signing, Debian always gets an S3 redirect
        // whatever request.redirectToCloudFront says, and everything else follows that flag; NuGet
        // is matched on the requested repo, the others on the resolved one.
        return when {
            request.resolvedRepo.packageType == "docker" && request.resolvedRepo.isRemoteCache -> {
                { context: DownloadAltResponseContext -> context.blindSign(request.artifact, s3Bucket = request.s3Bucket) }
            }
            request.requestedRepo.packageType == "nuget" -> {
                { context -> context.blindSign(request.artifact, s3Bucket = request.s3Bucket) }
            }
            request.resolvedRepo.packageType == "debian" -> {
                { context -> context.redirectSigned(request.artifact, s3Bucket = request.s3Bucket, redirectToCloudFront = false) }
            }
            else -> {
                { context -> context.redirectSigned(request.artifact, s3Bucket = request.s3Bucket, redirectToCloudFront = request.redirectToCloudFront) }
            }
        }
    }

    /**
     * Uses the single CloudFront signer or the cached signer for this bucket, then turns the
     * context into a 302 redirect.
     */
    internal fun DownloadAltResponseContext.redirectSigned(artifact: Artifact, s3Bucket: String, redirectToCloudFront: Boolean) : DownloadAltResponseContext {
        val signer = if (redirectToCloudFront) {
            cloudFrontSigner
        } else {
            s3Signers[s3Bucket]
        }
        // Adding a pair to a Map replaces any existing Location entry rather than duplicating it.
        val signedResponseHeaders = this.headers + ("Location" to signer.signUrl(artifact))
        return this.copy(statusCode = 302, headers = signedResponseHeaders)
    }

    /**
     * Signs with both signers on every call and keeps status 200, leaving the choice between the
     * rt-cf-location and rt-s3-location URLs to the client.
     */
    internal fun DownloadAltResponseContext.blindSign(artifact: Artifact, s3Bucket: String) : DownloadAltResponseContext {
        val signedResponseHeaders = this.headers +
                ("rt-cf-location" to cloudFrontSigner.signUrl(artifact)) +
                ("rt-s3-location" to s3Signers[s3Bucket].signUrl(artifact))
        return this.copy(statusCode = 200, headers = signedResponseHeaders)
    }

    /**
     * Gives the cache one-argument index syntax; Guava's get with a loader builds an S3Signer for
     * the bucket on the first miss and reuses it afterwards.
     */
    private operator fun Cache<String, Signer>.get(key: String) : Signer {
        return get(key) { Signer.S3Signer(key) }
    }

    /**
     * Compared against artifact.size in bytes, so the threshold is 102400.
     */
    const val MIN_ARTIFACT_SIZE = 100 * 1024L // 100 KB
}
