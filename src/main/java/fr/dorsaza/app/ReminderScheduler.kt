package fr.dorsaza.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.ZonedDateTime

/**
 * Le rappel du soir : une alarme quotidienne (inexacte) vers 20 h, reçue par [ReminderReceiver].
 */
class ReminderScheduler(context: Context) {
    private val context = context.applicationContext

    /**
     * Pose ([enabled]) ou retire l'alarme. [requestPermission] ne demande rien ici : la permission
     * des notifications ne se demande que depuis un écran, qui s'en charge.
     */
    fun apply(enabled: Boolean, requestPermission: Boolean) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        if (!enabled) {
            alarms.cancel(pending)
            return
        }
        // Today at 20:00 if that is still ahead, otherwise tomorrow at 20:00.
        val now = ZonedDateTime.now()
        var next = now.toLocalDate().atTime(REMINDER_HOUR, 0).atZone(now.zone)
        if (!next.isAfter(now)) next = next.plusDays(1)
        alarms.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            next.toInstant().toEpochMilli(),
            AlarmManager.INTERVAL_DAY,
            pending,
        )
    }

    private companion object {
        const val REQUEST_CODE = 20
        const val REMINDER_HOUR = 20
    }
}
