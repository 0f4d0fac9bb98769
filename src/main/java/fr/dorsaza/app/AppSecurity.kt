package fr.dorsaza.app

import android.app.KeyguardManager
import android.content.Context
import android.net.Uri
import android.os.SystemClock

import fr.dorsaza.core.DocumentCodec
import fr.dorsaza.core.InvalidDocumentException
import fr.dorsaza.core.PassphraseCrypto
import fr.dorsaza.core.UnsupportedVersionException

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Réglages de sécurité et de confidentialité.
 *
 * Verrouillage, protection d'écran et rappel sont des choix d'interface
 * (SharedPreferences). Le chiffrement optionnel du JSON poussé sur GitHub se
 * règle ici aussi : sa phrase secrète est confiée à [SecureSettings].
 *
 * Import/export : le code métier gère déjà la fusion au niveau des opérations
 * (DocumentCodec.decode → mergeRemote) ; ici on branche des fichiers choisis
 * par l'utilisateur.
 */
class AppSecurity(
    private val app: FinanceApp,
    private val scope: CoroutineScope,
    private val requestSync: () -> Unit,
) {
    private val prefs = AppPrefs(app)
    val lockEnabled = MutableStateFlow(prefs.lockEnabled())
    val protectScreen = MutableStateFlow(prefs.protectScreen())
    val reminderEnabled = MutableStateFlow(prefs.reminderEnabled())
    val encryptionEnabled = MutableStateFlow(app.settings.encryptionEnabled())

    /** Vrai quand l'ouverture doit être bloquée par la saisie du verrou d'écran. */
    val locked = MutableStateFlow(lockEnabled.value)

    /** Message à afficher sous les réglages (résultat d'un export/import, d'une erreur). */
    val message = MutableStateFlow<String?>(null)

    private var stoppedAt = 0L

    /** Appelé au passage en arrière-plan : chrono du délai de verrouillage. */
    fun onStopped() {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so the user
        // cannot dodge the lock by changing the time.
        stoppedAt = SystemClock.elapsedRealtime()
    }

    /** Appelé au retour au premier plan : verrouille si le délai est dépassé. */
    fun onStarted() {
        // stoppedAt is still 0 when the app has not gone to the background since this object was
        // built. The cold-start case is covered by locked's initial value.
        if (!lockEnabled.value || stoppedAt == 0L) return
        // The test is strictly greater: away 30 001 ms locks, away exactly 30 000 ms does not.
        if (SystemClock.elapsedRealtime() - stoppedAt > LOCK_DELAY_MS) {
            locked.value = true
        }
    }

    fun unlock() {
        locked.value = false
    }

    fun setLock(on: Boolean) {
        // Le verrou de l'application s'appuie sur le verrou de l'appareil : inutile de
        // l'activer si l'appareil n'en a aucun.
        if (on && !deviceHasScreenLock()) {
            // Returns before saving, so lockEnabled keeps its previous value.
            message.value = "Configure d'abord un verrouillage d'écran (code, schéma ou empreinte) dans les réglages du téléphone."
            return
        }
        prefs.saveLock(on)
        lockEnabled.value = on
        // The "30 secondes" here is written by hand and must follow LOCK_DELAY_MS.
        message.value =
            if (on) "Ban se verrouille quand tu le quittes plus de 30 secondes." else "Verrouillage désactivé."
    }

    /** La bascule « protéger l'écran ». */
    fun setProtectScreen(on: Boolean) {
        prefs.saveProtect(on)
        protectScreen.value = on
    }

    private fun deviceHasScreenLock(): Boolean =
        (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    fun setReminder(on: Boolean) {
        prefs.saveReminder(on)
        reminderEnabled.value = on
        // Unlike the call at app start, this one comes from the settings screen and may ask for
        // the permission.
        ReminderScheduler(app).apply(on, requestPermission = true)
        message.value =
            if (on) "Rappel activé : une notification à 20 h si tu n'as rien noté aujourd'hui." else "Rappel désactivé."
    }

    /**
     * Active ou désactive le chiffrement. À l'activation, la copie GitHub existante
     * est chiffrée au prochain push ; la désactivation ne réécrit rien sur GitHub :
     * le fichier chiffré y resterait illisible — on prévient donc l'utilisateur.
     */
    fun setEncryption(on: Boolean, phrase: String, confirmation: String) {
        if (on) {
            when {
                // Length is checked before the match. On either failure nothing is stored. length
                // counts UTF-16 chars, not bytes.
                phrase.length < MIN_PASSPHRASE -> message.value =
                    "La phrase secrète doit faire au moins $MIN_PASSPHRASE caractères."
                phrase != confirmation -> message.value = "Les deux phrases ne sont pas identiques."
                else -> {
                    app.settings.setEncryption(true, phrase)
                    encryptionEnabled.value = true
                    message.value =
                        "Chiffrement activé. La prochaine synchronisation réécrit ta copie GitHub chiffrée."
                    // Called only after the phrase is stored, so the push uses it.
                    requestSync()
                }
            }
        } else {
            // No sync is requested here, so the GitHub file is never rewritten on disable.
            app.settings.setEncryption(false, null)
            encryptionEnabled.value = false
            message.value =
                "Chiffrement désactivé sur ce téléphone. Si la copie GitHub est chiffrée, supprime " +
                    "le fichier sur GitHub : il sera recréé en clair à la prochaine synchronisation " +
                    "(tes données restent sur le téléphone)."
        }
    }

    // --- Import / export -------------------------------------------------

    /** Écrit l'état courant dans le fichier choisi, en clair. */
    fun exportTo(uri: Uri) {
        scope.launch(Dispatchers.IO) {
            message.value = try {
                // "wt" truncates, so a shorter export does not keep trailing bytes from an older
                // file.
                val document = app.repository.state().document
                (app.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("fichier inaccessible"))
                    .use { it.write(DocumentCodec.encode(document).toByteArray(Charsets.UTF_8)) }
                // Deleted operations stay in the document but are left out of the count.
                val count = document.operations.count { !it.deleted }
                "Sauvegarde enregistrée ($count opérations). " +
                    "Ce fichier n'est pas chiffré : garde-le en lieu sûr."
            } catch (error: Exception) {
                "Export impossible : ${error.message ?: error.javaClass.simpleName}"
            }
        }
    }

    /**
     * Fusionne un fichier de sauvegarde avec les données courantes (mergeRemote).
     * L'état courant n'est jamais écrasé tel quel.
     */
    fun importFrom(uri: Uri) {
        scope.launch(Dispatchers.IO) {
            message.value = try {
                val text = (app.contentResolver.openInputStream(uri) ?: throw IOException("fichier inaccessible"))
                    .use { it.readCapped(MAX_IMPORT_BYTES) }
                // An encrypted file is refused before decode and is never merged.
                if (PassphraseCrypto.isEncrypted(text)) {
                    "Ce fichier est la copie chiffrée de GitHub : active le chiffrement " +
                        "avec ta phrase secrète et synchronise plutôt que de l'importer."
                } else {
                    val document = DocumentCodec.decode(text)
                    // decode throws on an invalid document before this line, so a bad file changes
                    // nothing. The merge comes before requestSync so the push includes it.
                    app.repository.mergeRemote(document)
                    // On pousse tout de suite la fusion vers GitHub.
                    requestSync()
                    // Counts the operations read from the file, not the total after merging.
                    val count = document.operations.count { !it.deleted }
                    "Sauvegarde fusionnée avec tes données ($count opérations lues)."
                }
            } catch (error: UnsupportedVersionException) {
                "${error.message}. Mets l'application à jour pour lire ce fichier."
            } catch (error: InvalidDocumentException) {
                "Ce fichier n'est pas une sauvegarde de Ban valide (${error.message}). " +
                    "Rien n'a été modifié."
            } catch (error: Exception) {
                "Import impossible : ${error.message ?: error.javaClass.simpleName}"
            }
        }
    }

    /** Lecture bornée : au-delà de [limit] octets, le fichier est refusé. */
    private fun InputStream.readCapped(limit: Int): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            // Checked after each chunk, so at most limit + 16 KiB is buffered before refusing.
            if (out.size() > limit) {
                throw IOException("fichier trop gros pour une sauvegarde de Ban")
            }
        }
        // Decoding once at the end keeps multi-byte UTF-8 characters intact when they are split
        // across chunks.
        return out.toString(Charsets.UTF_8.name())
    }

    private companion object {
        /** Au retour au premier plan, le verrou ne retombe qu'après 30 secondes d'absence. */
        const val LOCK_DELAY_MS = 30_000L
        const val MIN_PASSPHRASE = 8
        /**
         * 20 × 1024 × 1024 = 20 971 520 bytes.
         */
        const val MAX_IMPORT_BYTES = 20 * 1024 * 1024
    }
}
