/*
 * Receives Firebase Cloud Messaging callbacks. A message with a notification payload becomes a
 * local notification whose tap reopens MainActivity, and a refreshed token goes to
 * sendRegistrationToServer. The lifecycle overrides only log and then defer to the superclass.
 */
package br.com.elmera.aplicativo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        System.out.println("MyFirebaseMessagingService.onCreate");

        super.onCreate();
    }

    @Override
    public ComponentName startService(Intent service) {
        System.out.println("MyFirebaseMessagingService.startService");
        return super.startService(service);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived( RemoteMessage remoteMessage) {
        System.out.println("MyFirebaseMessagingService.onMessageReceived From: " + remoteMessage.getFrom());

        // Messages without a notification part, such as data-only ones, produce nothing here.
        if (remoteMessage.getNotification() != null) {
            System.out.println("MyFirebaseMessagingService.onMessageReceived " + remoteMessage.getNotification().getBody());
            sendNotification( remoteMessage.getNotification().getBody() );
        }
    }

    @Override
    public void onNewToken( String token ) {
        System.out.println("MyFirebaseMessagingService.onNewToken Refreshed token: " + token );

        sendRegistrationToServer( token );
    }

    private void handleNow() {
        System.out.println( "MyFirebaseMessagingService.handleNow Short lived task is done" );

    }

    /**
     * Currently does nothing with the token.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer( String token ) {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification( String messageBody ) {
        System.out.println( "MyFirebaseMessagingService.sendNotification " + messageBody );

        // CLEAR_TOP brings an existing MainActivity to the front and removes the activities above
        // it, instead of stacking another copy.
        Intent intent = new Intent( this , MainActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity( this , 0 /* Request code */ , intent ,
                PendingIntent.FLAG_ONE_SHOT );

        // The channel id comes from a string resource, so the builder and the channel created
        // below share the same id.
        String channelId = getString( R.string.default_notification_channel_id );
        Uri defaultSoundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_icone_app)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // Since android Oreo notification channel is needed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Creating a channel whose id already exists keeps the user's settings for it, so this
            // can run on every notification.
            NotificationChannel channel = new NotificationChannel( channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT );
            notificationManager.createNotificationChannel( channel );
        }

        // With the fixed id 0, each new message replaces the notification already shown instead of
        // adding another one.
        notificationManager.notify( 0 /* ID of notification */ , notificationBuilder.build() );
    }
}
