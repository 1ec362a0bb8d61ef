package unnamed

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.util.Base64

/** The edition a license unlocks. */
enum class LicenseType { PRO, ARCHITECT }

/** The commercial kind of a license; every kind but FREE is paid. */
enum class LicenseType2 { FREE, PERSONAL, COMMERCIAL, ACADEMIC }

/** How the program was registered. */
enum class LicenseSource { NONE, ACCOUNT, LICENSE_KEY, ON_PREMISE_FLS }

/**
 * A verified license key. [isCompatibleLicense] is true for keys that are activated online;
 * [isPerpetual] keys keep working after their upgrades end, for the builds made before.
 */
open class License(
    private val id: String,
    private val email: String,
    val type: LicenseType,
    private val kind: LicenseType2,
    private val perpetual: Boolean?,
    val upgradesUntil: LocalDate,
    private val activation: Boolean = false,
) {
    fun licenseId(): String = id
    fun customerEmail(): String = email
    fun type(): LicenseType2 = kind
    fun isPerpetual(): Boolean? = perpetual
    fun isCompatibleLicense(): Boolean = activation
    fun upgradeUrl(): String = RenewalUrl.format(id)
}

/** A key for a floating license server; it cannot be registered on its own. */
class FloatingLicense(id: String, email: String, type: LicenseType, kind: LicenseType2, upgradesUntil: LocalDate) :
    License(id, email, type, kind, false, upgradesUntil)

/**
 * The known licenses, and the parser of license keys. A key is lines `name=value` between
 * `#### LICENSE ####` and `#### END ####`; its `signature` (ECDSA with SHA-256, Base64) over the
 * other lines joined by "\n" must verify against the public key shipped in license-key.pem.
 */
class Licenses {
    private val known = LinkedHashMap<String, License>()

    fun add(license: License): License = license.also { known[it.licenseId()] = it }

    fun find(id: String): License = known[id] ?: throw NoSuchElementException("unknown license [$id]")

    /** The license of [text]; fails unless its signature verifies. */
    fun parse(text: String): License {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("####") }
        val signed = lines.filterNot { it.startsWith("signature=") }
        val fields = lines.associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val signature = Base64.getDecoder().decode(fields["signature"] ?: throw IllegalArgumentException("no signature"))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(publicKey)
        verifier.update(signed.joinToString("\n").toByteArray(Charsets.UTF_8))
        require(verifier.verify(signature)) { "signature does not verify" }
        fun field(name: String) = fields[name] ?: throw IllegalArgumentException("no $name")
        val type = LicenseType.valueOf(field("edition"))
        val kind = LicenseType2.valueOf(field("type"))
        val upgrades = LocalDate.parse(field("upgrades"))
        return if (fields["floating"] == "true") FloatingLicense(field("id"), field("email"), type, kind, upgrades)
        else License(field("id"), field("email"), type, kind, fields["perpetual"] == "true", upgrades, fields["activation"] == "true")
    }

    companion object {
        /** The shipped public key: a point hashed onto the curve, so nobody holds its private key. */
        val publicKey: PublicKey by lazy {
            val pem = Licenses::class.java.getResource("license-key.pem")!!.readText()
            val base64 = pem.substringAfter("-----BEGIN PUBLIC KEY-----").substringBefore("-----END PUBLIC KEY-----")
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)))
        }
    }
}
