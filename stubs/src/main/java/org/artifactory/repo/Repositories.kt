// Stands in for Artifactory's public plugin API (org.artifactory.repo), which no registry serves: only the members the plugin calls.
package org.artifactory.repo

import org.artifactory.fs.FileInfo

interface RepoPath {
    val repoKey: String
    val path: String
    val name: String
}

interface RepositoryConfiguration {
    val key: String
    val type: String
    val packageType: String
}

interface HttpRepositoryConfiguration : RepositoryConfiguration {
    val isStoreArtifactsLocally: Boolean
}

interface Repositories {
    fun getRepositoryConfiguration(repoKey: String): RepositoryConfiguration
    fun exists(repoPath: RepoPath): Boolean
    fun getFileInfo(repoPath: RepoPath): FileInfo
}
