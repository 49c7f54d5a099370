package com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin

/**
 * What the altResponse closure sets: statusCode -1 leaves the download to Artifactory; contentLength is its size.
 */
data class DownloadAltResponseContext(
    val statusCode: Int = -1,
    val message: String? = null,
    val contentLength: Long = -1,
    val headers: Map<String, String> = emptyMap()
)
