package credential

import java.security.PrivateKey
import java.security.cert.Certificate

/**
 * Holds a private key together with its certificate chain.
 */
class PrivateKeyChain(
    val privateKey: PrivateKey,
    val chain: Array<Certificate>
) {

}
