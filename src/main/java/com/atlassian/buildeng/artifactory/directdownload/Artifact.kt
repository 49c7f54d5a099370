package com.atlassian.buildeng.artifactory.directdownload

import org.artifactory.repo.RepoPath
import org.artifactory.repo.Repositories

/**
 * The name comes from the path; the rest is read from Artifactory when first asked, so a missing artifact can still be named.
 */
class Artifact(private val repoPath: RepoPath, private val repositories: Repositories) {
    private val fileInfo by lazy { repositories.getFileInfo(repoPath) }

    val name: String get() = repoPath.name
    val size: Long get() = fileInfo.size
    val mimeType: String get() = fileInfo.mimeType

    /**
     * The key under which Artifactory's S3 filestore keeps the binary.
     */
    val s3Path: String get() = "filestore/${fileInfo.sha1.take(2)}/${fileInfo.sha1}"
}
