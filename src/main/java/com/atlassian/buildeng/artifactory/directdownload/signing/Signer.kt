/*
 * Produces time-limited download URLs for an artifact, either as an S3 presigned URL or as a
 * CloudFront URL signed with a canned policy. Both variants ask the response to carry the
 * artifact's mime type and an attachment content disposition built from its name. Both expire
 * signatureDuration after the given clock's current instant. The CloudFront variant reads its
 * distribution URL, key id and base64-wrapped PEM key from system properties or environment
 * variables.
 */
package com.atlassian.buildeng.artifactory.directdownload.signing

import com.amazonaws.auth.PEM
import com.amazonaws.services.cloudfront.CloudFrontUrlSigner
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest
import com.amazonaws.services.s3.model.ResponseHeaderOverrides
import com.amazonaws.util.SdkHttpUtils
import com.atlassian.buildeng.artifactory.directdownload.Artifact
import com.google.common.io.BaseEncoding

import directdownload.shadow.org.springframework.http.ContentDisposition

import java.io.StringReader
import java.nio.charset.StandardCharsets
import java.security.PrivateKey
import java.time.Clock
import java.time.Duration
import java.util.Date

/**
 * Where cloudfront is defined to sign served content, we can also specify mime type and content disposition.
 */
sealed class Signer {
    /**
     * ~ 10 minutes
     */
    val signatureDuration: Duration = Duration.ofMinutes(10)

    abstract fun signUrl(artifact: Artifact, clock: Clock = Clock.systemUTC()): String

    class S3Signer(
        private val bucketName: String,
        private val s3Client: AmazonS3 = AmazonS3ClientBuilder.defaultClient()
    ) : Signer() {

        override fun signUrl(artifact: Artifact, clock: Clock): String {
            val overrides = ResponseHeaderOverrides()
            overrides.withContentType(artifact.mimeType)
            overrides.withContentDisposition(getContentDisposition(artifact))

            val request = GeneratePresignedUrlRequest(bucketName, artifact.s3Path)
            request.withResponseHeaders(overrides)
            // With a clock fixed at 12:00:00 UTC, the URL expires at 12:10:00 UTC, and passing the
            // clock lets callers control this.
            request.withExpiration(Date.from(clock.instant() + signatureDuration))
            return s3Client.generatePresignedUrl(request).toExternalForm()
        }
    }

    class CloudFrontSigner(
        private val distributionUrl: String,
        private val keyId: String,
        private val privateKey: PrivateKey
    ) : Signer() {
        companion object {
            fun fromEnvironment(): CloudFrontSigner {
                // Trailing slashes are trimmed so that joining with "/" in signUrl yields exactly
                // one slash before the S3 path.
                val distributionUrl = getEnvOrException("CF_DISTRIBUTION_URL").trimEnd('/')
                val keyId = getEnvOrException("CF_KEY_ID")
                val pemEncodedPk = getEnvOrException("CF_PRIVATE_KEY")
                // The value is base64-decoded as a stream before PEM parsing, so it must hold the
                // PEM text in base64 form rather than raw.
                val pemDecoder = BaseEncoding.base64().decodingStream(StringReader(pemEncodedPk))
                val privateKey = PEM.readPrivateKey(pemDecoder)

                return CloudFrontSigner(distributionUrl, keyId, privateKey)
            }
        }

        override fun signUrl(artifact: Artifact, clock: Clock): String {

            val responseHeaders = mapOf(
                "response-content-type" to artifact.mimeType,
                "response-content-disposition" to getContentDisposition(artifact)
            )

            // Each value is percent-encoded, and the pairs are joined with "&" in map insertion
            // order, giving response-content-type=…&response-content-disposition=….
            val queryParam = responseHeaders
                .map { (key, value) -> "$key=${SdkHttpUtils.urlEncode(value, false)}" }
                .joinToString("&")

            val resourceUrl = "$distributionUrl/${artifact.s3Path}?$queryParam"

            return CloudFrontUrlSigner.getSignedURLWithCannedPolicy(resourceUrl, keyId, privateKey, Date.from(clock.instant() + signatureDuration))
        }
    }

    companion object {
        fun getContentDisposition(artifact: Artifact): String {
            // Passing UTF-8 makes the builder encode the filename, so names with non-ASCII
            // characters still reach the header.
            return ContentDisposition.builder("attachment").filename(artifact.name, StandardCharsets.UTF_8).build().toString()
        }
    }
}

/**
 * A JVM system property takes precedence over an environment variable of the same name. If neither
 * is set, an IllegalArgumentException names the missing key.
 */
fun getEnvOrException(key: String): String = System.getProperty(key) ?: System.getenv(key)
    ?: throw IllegalArgumentException("Environment variable '$key' must be set")
