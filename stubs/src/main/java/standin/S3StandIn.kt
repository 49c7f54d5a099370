// Stand-in for S3, which can't be reached from here: s3proxy, a real S3 server, with its filesystem backend on HTTPS on
// 127.0.0.1. The AWS SDK is pointed at it through the SDK's own system properties.
package standin

import java.io.File
import java.net.URI
import java.util.Properties
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext

object S3StandIn {
    const val IDENTITY = "identity"
    const val CREDENTIAL = "credential"

    /**
     * Serves each subfolder of [folder] as a bucket, a binary being the file `<bucket>/<key>`; returns the HTTPS port.
     */
    fun start(folder: File): Int {
        val settings = Properties().apply { setProperty("jclouds.filesystem.basedir", folder.absolutePath) }
        val blobStore = ContextBuilder.newBuilder("filesystem").overrides(settings).build(BlobStoreContext::class.java).blobStore
        val s3Proxy = S3Proxy.builder().blobStore(blobStore)
            .secureEndpoint(URI.create("https://127.0.0.1:0"))
            .keyStore(javaClass.getResource("/s3proxy.p12")!!.toString(), "password")
            .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, IDENTITY, CREDENTIAL)
            .build()
        s3Proxy.start()
        val port = s3Proxy.securePort
        val regions = File.createTempFile("regions", ".xml").apply { deleteOnExit() }
        regions.writeText("<XmlRegionMetadata><Regions><Region><Name>us-east-1</Name><Endpoint><ServiceName>s3</ServiceName>" +
            "<Http>false</Http><Https>true</Https><Hostname>127.0.0.1:$port</Hostname></Endpoint></Region></Regions></XmlRegionMetadata>")
        mapOf(
            "com.amazonaws.regions.RegionUtils.fileOverride" to regions.path,
            "com.amazonaws.sdk.disableCertChecking" to "true",
            "aws.region" to "us-east-1",
            "aws.accessKeyId" to IDENTITY,
            "aws.secretKey" to CREDENTIAL
        ).forEach(System::setProperty)
        return port
    }
}
