/*
 * Robolectric tests for the messaging service and for the token lookup MainActivity makes when it
 * starts. System.out is swapped for an in-memory stream before each test and restored after, so
 * lines printed by the code under test can be searched. Messages are built from raw bundles the
 * way the client library receives them: one carries notification keys, the other only data.
 */
package br.com.elmera.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Kept so tearDown can restore the real stream; otherwise later tests would print into this
     * buffer.
     */
    private final PrintStream saida = System.out;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        Cenarios.iniciarFirebase();
        // Autoflush is on, so each println reaches the buffer as soon as it returns.
        System.setOut( new PrintStream( log , true ) );
    }

    @After
    public void tearDown() {
        System.setOut( saida );
    }

    private NotificationManager notificacoes() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService( Context.NOTIFICATION_SERVICE );
    }

    /** Firebase's part: the message's bundle as it arrives from the server. */
    private static RemoteMessage mensagem( String body ) {
        Bundle bundle = new Bundle();
        bundle.putString( "from" , "/topics/praia" );
        if (body != null) {
            // These keys make the bundle a notification message with body text; the else branch
            // gives a data-only message carrying just a cenario key.
            bundle.putString( "gcm.n.e" , "1" );
            bundle.putString( "gcm.n.body" , body );
        } else {
            bundle.putString( "cenario" , "praia" );
        }
        return new RemoteMessage( bundle );
    }

    @Test
    public void notificationMessage_postsNotificationThatOpensHome() {
        Context context = RuntimeEnvironment.getApplication();
        // Checks that the manifest registers this service for the messaging event action in the
        // app's own package.
        List<ResolveInfo> servicos = context.getPackageManager().queryIntentServices(
                new Intent( "com.google.firebase.MESSAGING_EVENT" ).setPackage( context.getPackageName() ) , 0 );
        assertEquals( MyFirebaseMessagingService.class.getName() , servicos.get( 0 ).serviceInfo.name );
        MyFirebaseMessagingService service = Robolectric.setupService( MyFirebaseMessagingService.class );

        service.onMessageReceived( mensagem( "Novo cenário na praia" ) );

        // Exactly one notification is posted, on the default channel, with the message body as its
        // text and a tap target that opens MainActivity.
        List<Notification> postadas = shadowOf( notificacoes() ).getAllNotifications();
        assertEquals( 1 , postadas.size() );
        Notification notificacao = postadas.get( 0 );
        assertEquals( context.getString( R.string.default_notification_channel_id ) , notificacao.getChannelId() );
        assertEquals( "Novo cenário na praia" , notificacao.extras.getString( Notification.EXTRA_TEXT ) );
        Intent toque = shadowOf( notificacao.contentIntent ).getSavedIntent();
        assertTrue( shadowOf( notificacao.contentIntent ).isActivityIntent() );
        assertEquals( MainActivity.class.getName() , toque.getComponent().getClassName() );
    }

    @Test
    public void dataOnlyMessage_postsNothing_newTokenIsLogged() {
        MyFirebaseMessagingService service = Robolectric.setupService( MyFirebaseMessagingService.class );

        service.onMessageReceived( mensagem( null ) );
        // A data-only message posts no notification.
        assertEquals( 0 , shadowOf( notificacoes() ).getAllNotifications().size() );

        // The token arrives as an intent extra; the assertion expects the service to print it to
        // standard out.
        service.handleIntent( new Intent( "com.google.firebase.messaging.NEW_TOKEN" ).putExtra( "token" , "token-novo" ) );
        assertTrue( log.toString().contains( "Refreshed token: token-novo" ) );
    }

    /** With no Play services here, getInstanceId fails; the failure is logged and the home screen stays. */
    @Test
    public void homeStart_logsInstanceIdResult() throws Exception {
        MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        // Waits for the completion callback's log line; either outcome passes, so the test does
        // not depend on what the environment offers.
        Cenarios.esperar( () -> log.toString().contains( "MainActivity.onComplete" ) );
        assertTrue( log.toString().contains( "getInstanceId failed" ) || log.toString().contains( "TOKEN firebase" ) );
        assertTrue( !activity.isFinishing() );
    }
}
