// Stand-in for the tunnel library's key types: real X25519 keys, made by Bouncy Castle.
package com.wireguard.crypto

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.math.ec.rfc7748.X25519

class Key(private val bytes: ByteArray) {
    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)
}

/** A fresh X25519 key pair. */
class KeyPair {
    val privateKey: Key
    val publicKey: Key

    init {
        val privateBytes = ByteArray(X25519.SCALAR_SIZE)
        X25519.generatePrivateKey(SecureRandom(), privateBytes)
        val publicBytes = ByteArray(X25519.POINT_SIZE)
        X25519.generatePublicKey(privateBytes, 0, publicBytes, 0)
        privateKey = Key(privateBytes)
        publicKey = Key(publicBytes)
    }
}
