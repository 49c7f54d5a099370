/*
 * Answers whether an object exists in an S3 bucket. It delegates to the first implementation found
 * through ServiceLoader or, when none is registered, to an in-memory fallback. The fallback checks
 * a short-lived negative cache, then a positive cache, and only then asks S3, storing the answer
 * in the matching cache.
 */
package com.atlassian.buildeng.artifactory.directdownload.signing

import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder

import java.time.Duration
import java.util.ServiceLoader
import java.util.concurrent.TimeUnit

/**
 * For a given s3 path, returns if the artifact exist in S3 bucket.
 */
interface S3Verifier {

    fun isInS3(bucketName: String, path: String): Boolean

    companion object : S3Verifier {
        /**
         * This is resolved once, when the companion is initialized, and every call through
         * S3Verifier.isInS3 uses that same instance.
         */
        private val defaultS3Verifier: S3Verifier = ServiceLoader.load(S3Verifier::class.java)
            .findFirst()
            .orElse(InMemoryS3Verifier)

        override fun isInS3(bucketName: String, path: String): Boolean = defaultS3Verifier.isInS3(bucketName, path)
    }

    private object InMemoryS3Verifier : S3Verifier {

        private const val NEGATIVE_CACHE_MAX_SIZE = 100000L
        private val NEGATIVE_CACHE_EXPIRY: Duration = Duration.ofSeconds(5)

        private val s3Client: AmazonS3 = AmazonS3ClientBuilder.defaultClient()

        // Missing objects are remembered only briefly, so objects that appear in S3 later are picked up.
        private val negativeCache = CacheBuilder.newBuilder()
            .maximumSize(NEGATIVE_CACHE_MAX_SIZE)
            .expireAfterWrite(NEGATIVE_CACHE_EXPIRY.seconds, TimeUnit.SECONDS)
            .buildValueCache<Pair<String, String>>()

        /**
         * This cache has no size limit or expiry, so once an object is seen it is reported present
         * for the life of the process.
         */
        private val positiveCache = CacheBuilder.newBuilder().buildValueCache<Pair<String, String>>()

        override fun isInS3(bucketName: String, path: String): Boolean {
            val s3Object = Pair(bucketName, path)

            // The negative cache is checked first, so a pair recorded missing within the last five
            // seconds returns false without a call to S3.
            return if (negativeCache.contains(s3Object)) {
                false
            } else if (positiveCache.contains(s3Object)) {
                true
            } else if (s3Client.doesObjectExist(bucketName, path)) {
                positiveCache.add(s3Object)
                true
            } else {
                negativeCache.add(s3Object)
                false
            }
        }

        private fun <T> Cache<T, Boolean>.contains(key: T): Boolean = getIfPresent(key) != null
        private fun <T> Cache<T, Boolean>.add(key: T) = put(key, true)
        /**
         * This builds a cache keyed by T whose values are only ever true, so the presence of a key
         * is the whole answer.
         */
        private fun <T : Any> CacheBuilder<Any, Any>.buildValueCache(): Cache<T, Boolean> = build()
    }
}
