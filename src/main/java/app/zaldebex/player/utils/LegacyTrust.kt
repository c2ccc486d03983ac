/*
 * Gives an OkHttp builder the platform's default X.509 trust manager and a separately created TLS
 * context, installing both together as its socket factory.
 */
package app.zaldebex.player.utils

import android.content.Context
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Trust setup shared by every HTTPS client of the app (licence, diagnostics, images, playback):
 * the system's certificate authorities, on a TLS context of the app's own so that old TV boxes
 * negotiate the newest TLS they have. Nothing outside the system's trust store is accepted.
 */
fun OkHttpClient.Builder.withLegacyZaldebexTrust(context: Context): OkHttpClient.Builder {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory load the platform's default trusted certificates.
    factory.init(null as KeyStore?)
    // first throws if the platform offers no X.509 trust manager.
    val trustManager = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    val tls = SSLContext.getInstance("TLS")
    // No key managers means no client certificate is presented; a null random source selects the
    // default.
    tls.init(null, arrayOf(trustManager), null)
    return sslSocketFactory(tls.socketFactory, trustManager)
}
