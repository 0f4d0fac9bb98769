package fr.dorsaza.app

import fr.dorsaza.core.LocalStore
import fr.dorsaza.core.StateCodec
import fr.dorsaza.core.StoredState

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Cache local de [StoredState], dans le répertoire de fichiers privé de l'app.
 *
 * Écriture atomique : fichier .tmp → sync → rename, l'ancien fichier étant
 * d'abord copié en .bak. Un fichier illisible (JSON corrompu) est mis de côté
 * et on tente le suivant ; si rien n'est lisible, load renvoie null.
 */
internal class FileLocalStore(private val dir: File) : LocalStore {
    private val file = File(dir, "etat.json")
    private val backup = File(dir, "etat.json.bak")
    private val temp = File(dir, "etat.json.tmp")

    /**
     * load and save share this object's lock, so a load never runs between the backup copy and the
     * move.
     */
    @Synchronized
    override fun load(): StoredState? {
        // The main file comes first; the backup is read only if it is missing or corrupt.
        for (candidate in listOf(file, backup)) {
            if (!candidate.exists()) continue
            try {
                return StateCodec.decode(candidate.readText(Charsets.UTF_8))
            } catch (e: Exception) {
                // Fichier illisible → on le met de côté et on tente le backup.
                candidate.renameTo(File(dir, "${candidate.name}.corrompu-${System.currentTimeMillis()}"))
            }
        }
        // Reached when neither file exists or both were renamed aside.
        return null
    }

    @Synchronized
    override fun save(state: StoredState) {
        FileOutputStream(temp).use { out ->
            out.write(StateCodec.encode(state).toByteArray(Charsets.UTF_8))
            // Flushes to disk before the rename, so a crash cannot leave a renamed but empty file.
            out.fd.sync()
        }
        if (file.exists()) {
            // Runs before the move, so the backup holds the previous state.
            file.copyTo(backup, overwrite = true)
        }
        // ATOMIC_MOVE throws instead of copying if the filesystem cannot rename atomically.
        Files.move(
            temp.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
