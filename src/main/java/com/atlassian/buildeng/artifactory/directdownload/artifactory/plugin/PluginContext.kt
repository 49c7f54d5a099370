package com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin

import org.artifactory.repo.Repositories
import org.artifactory.security.Security

/**
 * What the plugin script hands in from its binding.
 */
class PluginContext(val repositories: Repositories, val security: Security)
