/*
 * Renders the Compose settings screen. Chips pick the look and the mode and report the choice
 * through onLook and onMode. Three text fields hold the GitHub sync target and token, and buttons
 * save, test, sync now or open the about page. Field values and the last feedback message live in
 * saveable local state seeded from the initial snapshot, while look, mode and the sync status in
 * ui are owned by the caller and only read here. Save calls onSave synchronously and shows its
 * error or a confirmation; Test runs onTest in this composition's coroutine scope and shows
 * whatever text it returns.
 */
package fr.dorsaza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import fr.dorsaza.app.Look
import fr.dorsaza.app.Mode
import fr.dorsaza.app.SettingsSnapshot
import fr.dorsaza.app.UiState
import fr.dorsaza.core.SyncStatus
import kotlinx.coroutines.launch

/**
 * onSave returns null on success or an error text to display. The string returned by onTest is
 * shown as is, so a null result clears the feedback line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    ui: UiState,
    initial: SettingsSnapshot,
    look: Look,
    mode: Mode,
    onLook: (Look) -> Unit,
    onMode: (Mode) -> Unit,
    onSave: (repo: String, path: String, token: String?) -> String?,
    onTest: suspend (repo: String, path: String, token: String?) -> String?,
    onSync: () -> Unit,
    onAbout: () -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps these values across configuration changes, and initial is read only
    // on first composition, so a later change to initial does not reset fields the user is
    // editing.
    var repo by rememberSaveable { mutableStateOf(initial.repo) }
    // Any blank stored path, such as "" or "   ", starts the field at "finances.json".
    var path by rememberSaveable { mutableStateOf(initial.path.ifBlank { "finances.json" }) }
    // The token field always starts empty and never echoes a stored token, which is why its label
    // changes when initial.hasToken is true.
    var token by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember: unlike the fields, this flag is not restored after recreation and starts
    // again at false.
    var testing by remember { mutableStateOf(false) }
    // The scope is cancelled when this screen leaves the composition, so a running test then stops
    // without updating message or testing.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = { TopAppBar(title = { Text("Réglages") }, navigationIcon = { Back(onBack) }) },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Apparence de l'application.
            Text("Affichage", style = MaterialTheme.typography.titleMedium)
            Text("Apparence", style = MaterialTheme.typography.labelLarge)
            // Selection follows the caller's look; a click only reports the choice, and the chip
            // turns selected once the caller passes the new value back.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = look == Look.CITRON,
                    onClick = { onLook(Look.CITRON) },
                    label = { Text("Citron") },
                )
                FilterChip(
                    selected = look == Look.CLASSIQUE,
                    onClick = { onLook(Look.CLASSIQUE) },
                    label = { Text("Classique") },
                )
            }
            // Mode Simple/Complet.
            Text("Mode", style = MaterialTheme.typography.labelLarge)
            // Same pattern as the look chips, driven by the caller's mode.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = mode == Mode.SIMPLE,
                    onClick = { onMode(Mode.SIMPLE) },
                    label = { Text("Simple") },
                )
                FilterChip(
                    selected = mode == Mode.COMPLET,
                    onClick = { onMode(Mode.COMPLET) },
                    label = { Text("Complet") },
                )
            }
            Text(
                "Simple : l'essentiel, sans tracasserie. Complet : tout est affiché." +
                    " Ces choix restent sur ce téléphone.",
                style = MaterialTheme.typography.bodySmall,
            )

            Text("Synchronisation GitHub", style = MaterialTheme.typography.titleMedium)
            Text(
                "Tes données sont copiées dans un fichier JSON d'un dépôt GitHub privé. " +
                    "Crée un dépôt privé, puis un jeton d'accès « fine-grained » limité à ce " +
                    "seul dépôt, avec la permission Contents : lecture et écriture.",
                style = MaterialTheme.typography.bodyMedium,
            )

            OutlinedTextField(
                value = repo,
                onValueChange = { repo = it },
                label = { Text("Dépôt (propriétaire/nom)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = path,
                onValueChange = { path = it },
                label = { Text("Chemin du fichier") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = token,
                onValueChange = { token = it },
                label = {
                    Text(if (initial.hasToken) "Jeton (laisser vide = inchangé)"
                        else "Jeton d'accès")
                },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )

            // onSave receives the token text as typed, possibly an empty string, unlike onTest.
            // The field is cleared only on success, so after a failed save the typed token stays
            // for a retry.
            Button(
                onClick = {
                    val error = onSave(repo, path, token)
                    message = error ?: "Réglages enregistrés. Synchronisation en cours…"
                    if (error == null) token = ""
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Enregistrer les réglages") }

            // Disabled while a test runs, so two tests can never overlap or race to write message.
            OutlinedButton(
                onClick = {
                    testing = true
                    message = "Test en cours…"
                    scope.launch {
                        // A blank token is passed as null, e.g. "" or "  " becomes null.
                        message = onTest(repo, path, token.ifBlank { null })
                        testing = false
                    }
                },
                enabled = !testing,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Tester la connexion") }

            // Enabled only once ui reports sync as configured.
            OutlinedButton(
                onClick = onSync,
                enabled = ui.syncConfigured,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Synchroniser maintenant") }

            // The message stays until the next Save or Test replaces it.
            message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }

            Text("État", style = MaterialTheme.typography.titleMedium)
            Text(
                when {
                    // Checked first so that a status left over from an earlier setup is never
                    // shown while sync is unconfigured.
                    !ui.syncConfigured -> "Synchronisation non configurée"
                    // With ERROR and a null lastError the line reads "Erreur : " with nothing
                    // after it.
                    ui.status == SyncStatus.ERROR -> "Erreur : ${ui.lastError ?: ""}"
                    ui.status == SyncStatus.PENDING -> "En attente de synchronisation"
                    else -> "Synchronisé"
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null lastSyncAt shows "jamais"; otherwise display formats the value.
            Text(
                "Dernière synchronisation : " + (ui.lastSyncAt?.let { display(it) }
                    ?: "jamais"),
                style = MaterialTheme.typography.bodyMedium,
            )

            OutlinedButton(
                onClick = onAbout,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("À propos de Ban") }
        }
    }
}
