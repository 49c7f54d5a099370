package com.atlassian.buildeng.artifactory.directdownload.logging

import com.atlassian.buildeng.artifactory.directdownload.log

object EventRecorder {
    /**
     * One log line a download, so that it carries the request's uri and user.
     */
    fun recordArtifactDownload(event: ArtifactDownloadEvent) = log.info { event }
}
