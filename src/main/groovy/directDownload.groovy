import com.atlassian.buildeng.artifactory.directdownload.DirectDownload
import com.atlassian.buildeng.artifactory.directdownload.artifactory.plugin.PluginContext

download {
    altResponse { request, responseRepoPath ->
        def answer = DirectDownload.INSTANCE.handleDownloadAltResponse(request, responseRepoPath, new PluginContext(repositories, security))
        status = answer.statusCode
        message = answer.message
        size = answer.contentLength
        headers = answer.headers
    }
}

executions {
    // POST api/plugins/execute/directDownload?params=enabled=false switches redirects off, enabled=true on again.
    directDownload(httpMethod: 'POST') { params ->
        DirectDownload.INSTANCE.enabled.set(params['enabled'][0].toBoolean())
    }
}
