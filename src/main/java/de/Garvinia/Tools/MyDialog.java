package de.Garvinia.Tools;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import de.Garvinia.AfterCall.Backend.NotificationBroadcastReceiver;
import de.Garvinia.AfterCall.R;

import java.util.Calendar;
import java.util.Random;

/**
 * Builds dialogs but does not show them; the caller calls show() on the returned Dialog.
 */
public class MyDialog
{

    /** ReminderDialog erzeugen
     * @param ctx Die Activity, die den Dialog erzeugt
     * @param name Der Name des Kontakts, an den man erinnert werden soll
     * @param nummber Die Nummer an die man Erinnert werden soll
     * @return Das Dialog Objekt zum Anzeigen
     */
    public Dialog createReminderDialog(final Context ctx,final String name, final String nummber){

        // Dialog initiiieren und anpassen
        final Dialog dialog = new Dialog(ctx,R.style.DialogNoTitle);
        dialog.setContentView(R.layout.dialog_reminder_create);
        final TimePicker picker=(TimePicker)dialog.findViewById(R.id.reminder_timepicker);
        final EditText editMsg=(EditText)dialog.findViewById(R.id.reminder_editMsg);
        Button bSave=(Button)dialog.findViewById(R.id.dialog_reminder_bSave);
        Button bCancel=(Button)dialog.findViewById(R.id.dialog_reminder_bCancel);
        picker.setIs24HourView(true);
        // now sets the picker's start time; on Save it is moved to the moment Save is pressed.
        final Calendar now = Calendar.getInstance();
        picker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(now.get(Calendar.MINUTE));
        editMsg.setHint(String.format(ctx.getString(R.string.reminder_editHint),name));

        // Listener für Cancel und Save
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zeitpunkt der Notification aus der gewählten Uhrzeit bestimmen
                Calendar alarm=Calendar.getInstance();
                now.setTimeInMillis(alarm.getTimeInMillis());
                // Seconds and milliseconds stay those of the current moment; only hour and minute
                // are replaced.
                alarm.set(Calendar.HOUR_OF_DAY,picker.getCurrentHour());
                alarm.set(Calendar.MINUTE, picker.getCurrentMinute());

                // A chosen time earlier than pressing Save is moved to the next day, e.g. saved at
                // 18:30 and 09:00 picked gives 09:00 tomorrow.
                if (alarm.before(now)) {
                    // Wenn die Uhrzeit kleiner ist, als die sekunden auf jetzt, dann
                    // Nehme Morgen dafür
                    alarm.set(Calendar.DATE,alarm.get(Calendar.DATE)+1);
                }

                // hours and minutes are derived but not used afterwards.
                long total=alarm.getTimeInMillis();
                int hours= (int) total / (60*60*1000);
                int minutes= (int) (total%(60*60*1000))/(60*1000);


                // Intent enthält die Daten, für den BroadCastReceiver der die Notification erzeugt
                Intent i = new Intent(ctx, NotificationBroadcastReceiver.class);
                // Nummer für den Anruf
                i.putExtra("nummber", nummber);
                // Eigene Nachricht oder generelle Nachricht
                if (editMsg.getText().toString().length() > 0) {
                    // The extra keys "nummber" and "msg" must match those read by
                    // NotificationBroadcastReceiver.
                    i.putExtra("msg", editMsg.getText().toString());
                } else {
                    // Without own text the hint text formatted with the contact name becomes the
                    // message.
                    i.putExtra("msg", ctx.getString(R.string.reminder_editHint, name));
                }
                //Zufällige Id, damit nicht wieder die selbe nachricht kommt
                int requestCode = new Random().nextInt(90000);
                Helper.Log(requestCode);
                // A random requestCode keeps PendingIntents with equal intents from replacing one
                // another, so several reminders can be pending; a repeated code in 0 to 89999
                // would replace the older one.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode, i, 0);
                // Erinnerung genau zu diesem Zeitpunkt, weckt das Gerät auch auf
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
                am.set(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), pi);

                // Dialog schließen
                dialog.dismiss();

            }
        });

        return dialog;
    }
    /** Dialog für die Auswahl der Art, wie die Nachricht gesendet werden soll
     * @param ctx Die Activity, die den Dialog erzeugt
     * @param nummber Die Nummer an die man Erinnert werden soll
     * @param email Die Email an die man Erinnert werden soll
     * @return Das Dialog Objekt zum Anzeigen
     */
    public Dialog createMessageTypeDialog(final Context ctx,final String nummber,final String email){
        // Dialog setup
        final Dialog dialog = new Dialog(ctx,R.style.DialogNoTitle);
        dialog.setContentView(R.layout.dialog_messagetype);
        Button bSMS=(Button)dialog.findViewById(R.id.dialog_messagetype_bSMS);
        Button bWhatsApp=(Button)dialog.findViewById(R.id.dialog_messagetype_bWhatsApp);
        Button bEmail=(Button)dialog.findViewById(R.id.dialog_messagetype_bEmail);
        // SMS Listener
        bSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag moves the toast out of the catch block; the dialog is dismissed in both
                // cases.
                boolean error=false;
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.putExtra("address", nummber);
                    // This type opens the default messaging app with the "address" extra as
                    // recipient.
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    ctx.startActivity(sendIntent);
                }catch(ActivityNotFoundException e){
                    error=true;
                }

                if(error){
                    Toast.makeText(ctx,"No App found to handle this request. Please install a SMS app.",Toast.LENGTH_LONG).show();
                }
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
        // WhatsApp Listener
        bWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.setType("text/plain");
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra("address", nummber);
                // Unlike the SMS button this start has no catch, so without WhatsApp installed
                // startActivity throws ActivityNotFoundException.
                ctx.startActivity(waIntent);
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
        // Bei Email muss die Adresse angegeben worden sein
        if(email.length()==0) {
            // email must not be null here, or length() throws; an empty string only relabels the
            // button.
            bEmail.setText(R.string.dialog_messagetype_noEmail);
        }
        bEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email button only closes the dialog; no mail is composed.
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });



        return dialog;
    }
}
