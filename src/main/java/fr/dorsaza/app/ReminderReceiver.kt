package fr.dorsaza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

/** Reçoit l'alarme du soir et rappelle de noter ses opérations si rien n'a été saisi aujourd'hui. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as FinanceApp
        val today = LocalDate.now()
        // Any live operation dated today, whatever its type, means the day is already noted.
        if (app.repository.state().document.operations.any { !it.deleted && it.date == today }) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Rappel du soir", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ban)
            .setContentTitle("Ban")
            .setContentText("Tu n'as rien noté aujourd'hui. Une dépense ou un revenu à ajouter ?")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    private companion object {
        const val CHANNEL_ID = "rappel_soir"
        const val NOTIFICATION_ID = 20
    }
}
