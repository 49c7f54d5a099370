package com.atlassian.buildeng.artifactory.directdownload

import directdownload.shadow.io.github.oshai.kotlinlogging.KotlinLogging

val log = KotlinLogging.logger {}
