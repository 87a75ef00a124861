/*
 * Handles incoming Firebase Cloud Messaging messages. A data payload schedules ESNMsgJobService
 * through FirebaseJobDispatcher. A notification payload is shown as a system notification whose
 * tap opens MainActivity. One message can carry both payloads, and each part is handled on its
 * own.
 */
package com.zenvonia.p2pComm.GCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.zenvonia.BaseESNApp.MainActivity;
import com.zenvonia.myp2pcam.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ESNFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("ESNFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("ESNFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
            // mustSchedule throws, rather than returning a failure code, when the job cannot be
            // scheduled; every data message schedules a job under the same fixed tag.
            dispatcher.mustSchedule(dispatcher.newJobBuilder()
                    .setService(ESNMsgJobService.class)
                    .setTag("my-job-tag")
                    .build());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("ESNFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            String messageBody = remoteMessage.getNotification().getBody();

            Intent intent = new Intent(this, MainActivity.class);
            // If MainActivity is already in the task, the activities above it are cleared, so
            // tapping the notification returns to that instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The notification cancels itself when tapped, uses the app name as its title and the
            // message body as its text, and plays the default notification sound.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 0 makes each new notification replace the previous one, so only the
            // latest is shown.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }
}
