package fr.dorsaza.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.dorsaza.app.AppSecurity
import java.time.LocalDate

/**
 * Sécurité et sauvegarde : verrouillage, masquage de l'écran, rappel du soir, chiffrement de la
 * copie GitHub, export et import d'un fichier. Chaque réglage passe par [AppSecurity], dont le
 * message s'affiche en tête.
 */
@Composable
fun SecurityScreen(contentPadding: PaddingValues, security: AppSecurity) {
    val context = LocalContext.current
    val lockEnabled by security.lockEnabled.collectAsStateWithLifecycle()
    val protectScreen by security.protectScreen.collectAsStateWithLifecycle()
    val reminderEnabled by security.reminderEnabled.collectAsStateWithLifecycle()
    val encryptionEnabled by security.encryptionEnabled.collectAsStateWithLifecycle()
    val message by security.message.collectAsStateWithLifecycle()
    // Plain remember: the phrase is never written into the saved instance state.
    var phrase by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }

    // Android 13+ asks for the notification permission before the reminder is turned on.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) security.setReminder(true)
        else security.message.value = "Sans l'autorisation des notifications, le rappel ne peut pas s'afficher."
    }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri -> uri?.let(security::exportTo) }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let(security::importFrom) }

    ListScreen(contentPadding) {
        message?.let { text ->
            item {
                Card(Modifier.fillMaxWidth()) {
                    Text(text, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        item { SectionHeader("Confidentialité") }
        item {
            SecuritySwitch(
                "Verrouillage",
                "Demander le verrou du téléphone après 30 secondes d'absence",
                lockEnabled,
                security::setLock,
            )
        }
        item {
            SecuritySwitch(
                "Masquer l'écran",
                "Bloquer les captures et l'aperçu des applications récentes",
                protectScreen,
                security::setProtectScreen,
            )
        }
        item {
            SecuritySwitch(
                "Rappel du soir",
                "Une notification à 20 h si rien n'a été noté dans la journée",
                reminderEnabled,
            ) { on ->
                val needsPermission = on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                if (needsPermission) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                else security.setReminder(on)
            }
        }

        item { SectionHeader("Chiffrement de la copie GitHub") }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (encryptionEnabled) {
                        Text("Chiffrement activé", fontWeight = FontWeight.Bold)
                        Text(
                            "La copie GitHub est chiffrée avec ta phrase secrète.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        OutlinedButton(
                            onClick = { security.setEncryption(false, "", "") },
                            modifier = Modifier.fillMaxWidth(),
                        ) { BanText("Désactiver le chiffrement") }
                    } else {
                        Text(
                            "Chiffre la copie envoyée sur GitHub avec une phrase secrète. Sans elle, " +
                                "la copie est illisible.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        OutlinedTextField(
                            value = phrase,
                            onValueChange = { phrase = it },
                            label = { Text("Phrase secrète") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = confirmation,
                            onValueChange = { confirmation = it },
                            label = { Text("Confirmation") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Button(
                            onClick = {
                                security.setEncryption(true, phrase, confirmation)
                                // The fields are emptied only once the phrase is stored.
                                if (security.encryptionEnabled.value) {
                                    phrase = ""
                                    confirmation = ""
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { BanText("Activer le chiffrement") }
                    }
                }
            }
        }

        item { SectionHeader("Sauvegarde") }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Exporter enregistre tes données dans un fichier non chiffré. Importer fusionne " +
                            "un fichier de sauvegarde avec tes données.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Button(
                        onClick = { exportLauncher.launch("ban-${LocalDate.now()}.json") },
                        modifier = Modifier.fillMaxWidth(),
                    ) { BanText("Exporter") }
                    OutlinedButton(
                        onClick = { importLauncher.launch(arrayOf("*/*")) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { BanText("Importer") }
                }
            }
        }
    }
}

/** Un réglage tout ou rien : titre, explication et interrupteur. */
@Composable
private fun SecuritySwitch(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(checked = checked, onCheckedChange = onChange)
        }
    }
}
