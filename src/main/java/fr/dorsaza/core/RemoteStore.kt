package fr.dorsaza.core

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Accès au fichier distant. */
interface RemoteStore {
    /** Lit le fichier et son SHA courant. */
    @Throws(RemoteException::class)
    fun read(): RemoteFile?

    /**
     * Écrit [content] en s'appuyant sur [sha] (le SHA lu juste avant). Renvoie le nouveau SHA.
     */
    @Throws(
        RemoteException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Key and cipher failures can also surface here. Pass the SHA returned by the latest read() or
     * write(), and use the returned SHA for the next write.
     */
    fun write(content: String, sha: String?): String
}
