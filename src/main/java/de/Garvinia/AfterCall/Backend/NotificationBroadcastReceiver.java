package de.Garvinia.AfterCall.Backend;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import de.Garvinia.AfterCall.R;

import java.util.Random;

/**
 * Diese Klasse wird bei einer Erinnerung aufgerufen und erzeugt eine Notification in der
 * Android Leiste. Zusätzlich wird bei Klick ein Anruf zum Kontakt gestartet
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Intent Abhanden mit Daten initialisieren
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is always the app name; only the message text differs between reminders.
        String title = context.getString(R.string.app_name);
        // msg may be null if the sender omitted it; the notification then shows no text line.
        String msg = intent.getStringExtra("msg");
        // Zuffällige Id, damit die letzte Nachricht nicht überschrieben wird
        int requestCode = new Random().nextInt(90000);
        // Anruf Intent
        Intent recall;
        // The extra key is spelled "nummber" and must match the key MyDialog puts, or no call is
        // offered.
        if (intent.getStringExtra("nummber") != null)
        {
            // Wenn übergeben wurde, kann angerufen werden
            recall = new Intent(Intent.ACTION_CALL);
            // ACTION_CALL dials at once without a confirmation screen when the notification is
            // tapped.
            recall.setData(Uri.parse("tel:" + intent.getStringExtra("nummber")));
        }
        else
        {
            // Ansonsten wird der leer zurückgegeben
            recall = new Intent();
        }
        // Für Pending-Intent
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, recall, 0);
        // The id passed to notify is the same random requestCode, so two reminders rarely replace
        // each other, but a repeat in the 0 to 89999 range would overwrite one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Und NAchricht bauen
        builder.setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Im Android Stile dann rotes Licht anschalten oder ähnliches
        builder.setLights(Color.RED, 1000, 15000);
        // Standard-Benachrichtigungston dran
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The default notification URI is used, so the tone follows the user's system setting.
        builder.setSound(alarmSound);
        // Pattern für Vibrator
        builder.setVibrate(new long[]
                {100, 300, 100, 300});
        // Und senden
        nm.notify(requestCode, builder.build());
    }
}
