// Stands in for Artifactory's public plugin API (org.artifactory.security): only the members the plugin calls.
package org.artifactory.security

interface Security {
    val currentUsername: String
}
