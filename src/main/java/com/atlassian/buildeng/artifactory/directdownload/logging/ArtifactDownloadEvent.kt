package com.atlassian.buildeng.artifactory.directdownload.logging

data class ArtifactDownloadEvent(val isDirectDownloadEligible: Boolean = false)
