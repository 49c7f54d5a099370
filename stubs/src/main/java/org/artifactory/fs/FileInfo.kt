// Stands in for Artifactory's public plugin API (org.artifactory.fs): only the members the plugin calls.
package org.artifactory.fs

interface FileInfo {
    val size: Long
    val sha1: String
    val mimeType: String
}
