// Stands in for Artifactory's public plugin API (org.artifactory.request): only the members the plugin calls.
package org.artifactory.request

import java.util.Enumeration
import org.artifactory.repo.RepoPath

interface Request {
    val uri: String
    val repoPath: RepoPath
    fun getHeaderValues(headerName: String): Enumeration<String>?
}
