package com.atlassian.buildeng.artifactory.directdownload

import com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin.PluginContext
import com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin.getHeaderSingleValue
import com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin.hasHeader
import com.atlassian.buildeng.artifactory.directdownload.signing.getEnvOrException
import org.artifactory.repo.RepoPath
import org.artifactory.request.Request

/**
 * Looks nothing up when built; each member reads Artifactory when first asked. [repoPath] is where the file was
 * resolved, request.repoPath is what the client asked for (it may be virtual).
 */
class DownloadRequest(private val request: Request, private val repoPath: RepoPath, pluginContext: PluginContext) {
    private val repositories = pluginContext.repositories

    val noRedirectHeaderPresent by lazy { request.hasHeader(DirectDownload.NO_REDIRECT_HEADER) }
    val artifactInArtifactory by lazy { repositories.exists(repoPath) }
    val artifact = Artifact(repoPath, repositories)
    val resolvedRepo by lazy { repositories.getRepositoryConfiguration(repoPath.repoKey) }
    val requestedRepo by lazy { repositories.getRepositoryConfiguration(request.repoPath.repoKey) }
    val s3Bucket by lazy { request.getHeaderSingleValue(DirectDownload.DESIRED_BUCKET_HEADER) ?: getEnvOrException("S3_BUCKET") }

    /**
     * The CloudFront distribution fronts the default bucket only.
     */
    val redirectToCloudFront by lazy { !request.hasHeader(DirectDownload.DESIRED_BUCKET_HEADER) }
}
