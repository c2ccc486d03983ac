package app.zaldebex.player.utils

import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections

/**
 * Identité matérielle de l'appareil courant.
 *
 * - [hardwareAddress] : adresse MAC brute (ou libellé de repli).
 * - [deviceKey] : 12 hex SHA-256 combinant `packageName` + `android_id`, déterministe et stable.
 * - [isPhysicalAddressAvailable] : `true` si la MAC a pu être lue.
 *   L'adresse factice `02:00:00:00:00:00` renvoyée par le système est ignorée.
 */
data class DeviceIdentity(
    val hardwareAddress: String,
    val deviceKey: String,
    val isPhysicalAddressAvailable: Boolean,
)

private const val ACTIVATION_DEVICE_NAMESPACE = "app.zaldebex.player"

/**
 * Identifiant de l'appareil envoyé au backend pour l'activation.
 *
 * SHA-256 (en hex) du namespace combiné à [DeviceIdentity.deviceKey].
 */
fun readActivationDeviceId(context: Context): String {
    val raw = "$ACTIVATION_DEVICE_NAMESPACE|key:${readDeviceIdentity(context).deviceKey}"
    val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
    // Each of the 32 digest bytes becomes two lowercase hex digits, so the id is always 64
    // characters.
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * Lit l'identité hardware de l'appareil et calcule la clé déterministe.
 *
 * La MAC brute est conservée pour usage diagnostic ; la clé [DeviceIdentity.deviceKey] est un SHA-256 de `packageName|android_id`.
 */
fun readDeviceIdentity(context: Context): DeviceIdentity {
    // Any exception while listing interfaces yields null, which then becomes the fallback label
    // and isPhysicalAddressAvailable = false.
    val rawMac = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces()).asSequence()
            .filter { it.name.startsWith("wlan") }
            .mapNotNull {
                it.hardwareAddress?.joinToString(":") { b -> "%02X".format(b) }
            }
            .firstOrNull { it != "02:00:00:00:00:00" }
    }.getOrNull()

    // With no ANDROID_ID, the key is derived from the package name alone.
    val androidId = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID,
    ) ?: ""

    // The MAC is not part of the key, so the key doesn't change when the MAC is unreadable.
    val raw = "${context.packageName}|$androidId"
    val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
    // 6 bytes, each printed as two hex digits, give a 12-character key.
    val deviceKey = digest.take(6).joinToString("") { "%02x".format(it) }

    return DeviceIdentity(
        hardwareAddress = rawMac ?: "Non disponible (protégé par Android)",
        deviceKey = deviceKey,
        isPhysicalAddressAvailable = rawMac != null,
    )
}
