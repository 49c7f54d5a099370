/*
 * Extension helpers that read request headers as a list that may be empty, and classify repository
 * configurations by type string, key suffix and local storage setting. The single-value and
 * presence checks both go through the list form, so a null header result reads as empty.
 */
package com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin

import org.artifactory.repo.HttpRepositoryConfiguration
import org.artifactory.repo.RepositoryConfiguration
import org.artifactory.request.Request

fun Request.getHeaderAsList(headerName: String): List<String> {
    return getHeaderValues(headerName)?.toList() ?: emptyList()
}

fun Request.getHeaderSingleValue(headerName: String): String? {
    return getHeaderAsList(headerName).firstOrNull()
}

fun Request.hasHeader(headerName: String): Boolean {
    return getHeaderAsList(headerName).isNotEmpty()
}

val RepositoryConfiguration.isLocal: Boolean
    get() = type == "local"

val RepositoryConfiguration.isRemote: Boolean
    get() = type == "remote"

val RepositoryConfiguration.isVirtual: Boolean
    get() = type == "virtual"

/**
 * A local repository whose key ends in "-cache", such as "npm-cache", counts as a remote cache,
 * while a remote-type configuration never does.
 */
val RepositoryConfiguration.isRemoteCache: Boolean
    get() = isLocal && key.endsWith("-cache")

/**
 * Only HTTP repository configurations qualify, and only when they do not store artifacts locally.
 */
val RepositoryConfiguration.isPassThroughRemote: Boolean
    get() = this is HttpRepositoryConfiguration && !isStoreArtifactsLocally
