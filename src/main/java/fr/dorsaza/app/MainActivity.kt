package fr.dorsaza.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.dorsaza.app.ui.AppRoot
import fr.dorsaza.app.ui.LockOverlay
import fr.dorsaza.app.ui.SuiviTheme

/** L'activité qui porte l'écran Compose. */
class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dessine l'app derrière les barres système, pour qu'elle puisse couvrir toute la surface.
        enableEdgeToEdge()
        setContent {
            val look by viewModel.look.collectAsStateWithLifecycle()
            // Le verrou et l'anti-capture sont appliqués ici, où la fenêtre est disponible.
            val locked by viewModel.security.locked.collectAsStateWithLifecycle()
            val lockEnabled by viewModel.security.lockEnabled.collectAsStateWithLifecycle()
            val protectScreen by viewModel.security.protectScreen.collectAsStateWithLifecycle()
            // Keyed on both settings, so the window flags are reapplied whenever either one
            // changes.
            LaunchedEffect(lockEnabled, protectScreen) {
                applyScreenProtection(lockEnabled, protectScreen)
            }
            SuiviTheme(look) {
                Box(Modifier.fillMaxSize()) {
                    AppRoot(viewModel)
                    // Drawn after AppRoot in the Box, so the overlay sits on top of it.
                    if (locked) {
                        LockOverlay(onUnlock = viewModel.security::unlock)
                    }
                }
            }
        }
        // À la première création seulement : lire ce qui a été partagé vers l'application.
        if (savedInstanceState == null) {
            // A recreated activity keeps the same intent, so reading it again would receive the
            // same share twice.
            handleShare(intent)
        }
    }

    // Un partage reçu alors que l'activité existe déjà arrive ici.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this share rather than the one
        // that launched the activity.
        setIntent(intent)
        handleShare(intent)
    }

    /** Prévient la sécurité du retour au premier plan, puis le modèle de l'ouverture de l'app. */
    override fun onStart() {
        super.onStart()
        viewModel.security.onStarted()
        viewModel.onAppOpened()
    }

    override fun onStop() {
        super.onStop()
        viewModel.security.onStopped()
    }

    /**
     * Anti-capture choisie : la fenêtre entière est masquée (capture noire, aperçu des apps
     * récentes pareil). Verrou allumé : l'aperçu des apps récentes est masqué, par la fenêtre
     * sécurisée avant Android 13.
     */
    private fun applyScreenProtection(lockOn: Boolean, protect: Boolean) {
        // FLAG_SECURE covers the lock only before Android 13, where the recents-only switch below
        // does not exist; otherwise the flag is cleared so turning protection off brings
        // screenshots back.
        if (protect || (lockOn && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Android 13+ coupe l'aperçu du panneau des apps récentes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(!lockOn && !protect)
        }
    }

    /** Lit un partage « Envoyer vers Ban » (texte ou pièce jointe) et l'envoie au traitement. */
    private fun handleShare(intent: Intent?) {
        // Launcher starts and any other action are ignored.
        if (intent?.action != Intent.ACTION_SEND) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        // The typed getParcelableExtra exists only from Android 13. The text and the stream may
        // each be null.
        val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }
        viewModel.receiveShared(text, fileUri)
    }
}
