/*
 * Keeps one ArtifactDownloadEvent per thread, created on first get. update replaces it with a
 * function of the current value, and clear drops it so the next get starts fresh.
 */
package com.atlassian.buildeng.artifactory.directdownload.logging

/**
 * Use diagnosis context to communicate down the stack.
 */
object DiagnosisContext {

    private val artifactDownloadEvent: ThreadLocal<ArtifactDownloadEvent> = ThreadLocal.withInitial { ArtifactDownloadEvent() }

    fun get(): ArtifactDownloadEvent = artifactDownloadEvent.get()

    fun clear() {
        artifactDownloadEvent.remove()
    }

    fun update(block: (ArtifactDownloadEvent) -> ArtifactDownloadEvent) {
        artifactDownloadEvent.set(block(get()))
    }
}
