/*
 * Robolectric tests for the share screen shown after a picture is saved. setUp writes a small JPEG
 * at a path from Util.generateFile and builds the launching intent with its path and scenario.
 * instalar registers fake share targets with the shadow package manager, and tests call it before
 * creating the activity so the screen finds them at start. compartilhado checks the chooser and
 * the send intent that each share produces, and returns the send intent so a test can check its
 * target package.
 */
package br.com.elmera.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.view.View;

import br.com.elmera.aplicativo.cenario.Cenario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveActivityTest {

    private Intent salvo;

    /** The intent SaveTask opens SaveActivity with, for a JPEG in the gallery folder. */
    @Before
    public void setUp() throws Exception {
        // Sets up the file provider so the JPEG can be shared as a content URI.
        Cenarios.iniciarFileProvider();
        File jpeg = new Util().generateFile();
        // Fills the file with a 20x20 green image so there is real image data to share.
        Cenarios.png( jpeg , 20 , 20 , Color.GREEN , false );
        salvo = new Intent( RuntimeEnvironment.getApplication() , SaveActivity.class );
        salvo.setData( Uri.fromFile( jpeg ) );
        salvo.putExtra( "filePath" , jpeg.getAbsolutePath() );
        // The scenario supplies the #praia hashtag that becomes the share text.
        salvo.putExtra( "cenario" , new Cenario( null , "praia" , "Praia" , "#praia" ) );
    }

    /** The host's part: an app that takes ACTION_SEND image/jpeg, its label styled. */
    private static void instalar( String pacote ) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pacote;
        info.activityInfo.name = pacote + ".Share";
        info.nonLocalizedLabel = new SpannableString( "Share" );
        // Each call adds one more app to the results for this send intent.
        shadowOf( RuntimeEnvironment.getApplication().getPackageManager() )
                .addResolveInfoForIntent( new Intent( Intent.ACTION_SEND ).setType( "image/jpeg" ) , info );
    }

    /** A chooser around an ACTION_SEND of the JPEG through the provider, with the hashtag. */
    private static Intent compartilhado( SaveActivity activity ) {
        Intent chooser = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_CHOOSER , chooser.getAction() );
        Intent envio = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( Intent.ACTION_SEND , envio.getAction() );
        assertEquals( "image/jpeg" , envio.getType() );
        assertEquals( "#praia" , envio.getStringExtra( Intent.EXTRA_TEXT ) );
        Uri uri = envio.getParcelableExtra( Intent.EXTRA_STREAM );
        assertEquals( "content" , uri.getScheme() );
        // The URI goes through the provider set up in setUp, not a file path.
        assertEquals( "br.com.exemplo.aplicativo.provider" , uri.getAuthority() );
        // The same URI is both the stream extra and the data, and the read-grant flag lets the
        // receiving app open it.
        assertEquals( uri , envio.getData() );
        assertTrue( (envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 );
        return envio;
    }

    @Test
    public void installedApp_showsItsOptionAndSharesToThatPackage() {
        // Two apps are installed, but only one of them matches an option on the screen.
        instalar( "com.whatsapp" );
        instalar( "com.exemplo.outro" );
        SaveActivity activity = Robolectric.buildActivity( SaveActivity.class , salvo ).setup().get();

        // Only the WhatsApp option shows; the unrelated package adds none.
        assertEquals( View.VISIBLE , activity.findViewById( R.id.optionWhatsApp ).getVisibility() );
        for (int id : new int[]{ R.id.optionFacebook , R.id.optionInstagram , R.id.optionTwitter }) {
            assertEquals( View.GONE , activity.findViewById( id ).getVisibility() );
        }

        activity.findViewById( R.id.optionWhatsApp ).performClick();
        // The send is addressed to the installed package.
        assertEquals( "com.whatsapp" , compartilhado( activity ).getPackage() );
    }

    @Test
    public void other_sharesToAnyAppAndUpArrowCloses() {
        SaveActivity activity = Robolectric.buildActivity( SaveActivity.class , salvo ).setup().get();
        // Other shows even though no app is installed.
        assertEquals( View.VISIBLE , activity.findViewById( R.id.optionOther ).getVisibility() );

        activity.findViewById( R.id.optionOther ).performClick();
        // No package is set, so the chooser can list every app.
        assertNull( compartilhado( activity ).getPackage() );

        // The home arrow finishes the screen.
        shadowOf( activity ).clickMenuItem( android.R.id.home );
        assertTrue( activity.isFinishing() );
    }
}
