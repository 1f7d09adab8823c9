/*
 * Shows a saved image and offers share targets for it. onCreate reads the image URI, the file path
 * and the Cenario from the launching intent. It then asks getAppsCompartilhar which of the four
 * known social apps can receive a JPEG and shows one button for each app found; each button shares
 * the file with the scenario's hashtag. A separate button shares through Util.shareJpeg.
 * getAppsCompartilhar groups the candidate activities by package, and addCustom keeps at most one
 * activity per group.
 */
package br.com.elmera.aplicativo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import br.com.elmera.aplicativo.cenario.Cenario;

import java.util.ArrayList;
import java.util.List;

public class SaveActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The toolbar's up arrow acts like the back button.
        if ( item.getItemId() == android.R.id.home ) {
            onBackPressed();
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * The Cenario arrives as a Parcelable extra under "cenario", as SaveTask puts it.
     */
    private Cenario getCenario() {
        Bundle bundle = getIntent().getExtras();

        return bundle.getParcelable( "cenario" );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_save );
        setTitle(getString(R.string.arquivo_salvo));

        Uri uriPath = getIntent().getData();
        final String filePath = getIntent().getStringExtra( "filePath" );
        final Cenario cenario = getCenario();

        ImageView img = findViewById( R.id.imgCut );
        // The preview comes from the intent's data URI, while filePath is what gets shared.
        img.setImageURI( uriPath );

        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled( true );
        }

        List<InformacaoApp> list = getAppsCompartilhar();

        // Only apps returned by getAppsCompartilhar get their option made visible and wired; the
        // other options are not touched.
        for ( final InformacaoApp app : list) {

            if ( app.appPackage.equals( InformacaoApp.FACEBOOK ) ) {
                updateIconAction( this , R.id.optionFacebook , R.id.imgFacebook , app , filePath, cenario.hashTag );
                continue;
            }
            if ( app.appPackage.equals( InformacaoApp.INSTAGRAM ) ) {
                updateIconAction( this , R.id.optionInstagram , R.id.imgInstagram , app , filePath, cenario.hashTag );
                continue;
            }
            if ( app.appPackage.equals( InformacaoApp.WHATSAPP ) ) {
                updateIconAction( this , R.id.optionWhatsApp , R.id.imgWhatsApp , app , filePath, cenario.hashTag );
                continue;
            }
            if ( app.appPackage.equals( InformacaoApp.TWITTER ) ) {
                updateIconAction( this , R.id.optionTwitter , R.id.imgTwitter , app , filePath, cenario.hashTag );
                continue;
            }
        }

        findViewById( R.id.optionOther ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                new Util().shareJpeg( SaveActivity.this , filePath, cenario.hashTag );
            }
        } );
    }

    /**
     * Makes the option view visible and shares to the app's package on click. An exception while
     * wiring is printed, and that option is left as it was.
     */
    private void updateIconAction( final Activity activity , int optionID , int imageID , final InformacaoApp app, final String filePath , final String hashTag ) {
        try {
            activity.findViewById( optionID ).setVisibility( View.VISIBLE );
            activity.findViewById( optionID ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    new Util().shareByPackage( activity , app.appPackage , filePath, hashTag );
                }
            } );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Queries the activities that accept ACTION_SEND with image/jpeg and sorts those from the four
     * known packages into per-app lists, labelling each with its string resource. The returned
     * list holds at most one entry per app, in the order Twitter, Facebook, Instagram, WhatsApp.
     */
    public List<InformacaoApp> getAppsCompartilhar() {

        final Intent sendIntent = new Intent( Intent.ACTION_SEND );
        sendIntent.setType( "image/jpeg" );

        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> activityList = pm.queryIntentActivities( sendIntent , 0 );

        List<InformacaoApp> googlePlusList = new ArrayList<InformacaoApp>();
        List<InformacaoApp> twitterList = new ArrayList<InformacaoApp>();
        List<InformacaoApp> facebookList = new ArrayList<InformacaoApp>();
        List<InformacaoApp> instagramList = new ArrayList<InformacaoApp>();
        List<InformacaoApp> whatsAppList = new ArrayList<InformacaoApp>();

        for ( final ResolveInfo app : activityList ) {

            // Entries without activity info or a package name are skipped.
            if ( (app.activityInfo != null) && (app.activityInfo.packageName != null) ) {
                final InformacaoApp informacaoApp = new InformacaoApp();
                informacaoApp.sourceName = app.loadLabel( pm ).toString();
                informacaoApp.appPackage = app.activityInfo.packageName;

                if ( informacaoApp.appPackage.equals( InformacaoApp.TWITTER ) ) {
                    informacaoApp.appName = getString( R.string.twitter );
                    twitterList.add( informacaoApp );
                    continue;
                }
                if ( informacaoApp.appPackage.equals( InformacaoApp.INSTAGRAM ) ) {
                    informacaoApp.appName = getString( R.string.instagram );
                    instagramList.add( informacaoApp );
                    continue;
                }
                if ( informacaoApp.appPackage.equals( InformacaoApp.WHATSAPP ) ) {
                    informacaoApp.appName = getString( R.string.whatsapp );
                    whatsAppList.add( informacaoApp );
                    continue;
                }
                if ( informacaoApp.appPackage.equals( InformacaoApp.FACEBOOK ) ) {
                    informacaoApp.appName = getString( R.string.facebook );
                    facebookList.add( informacaoApp );
                }

            }
        }

        List<InformacaoApp> newList = new ArrayList<SaveActivity.InformacaoApp>();
        addCustom( newList , googlePlusList , "Google" );
        addCustom( newList , twitterList , "Tweet" );
        addCustom( newList , facebookList , "Facebook" );
        addCustom( newList , instagramList , "Instagram" );
        addCustom( newList , whatsAppList , "Whats" );

        return newList;
    }

    /**
     * Adds to destino the first app in origem whose label contains term, or else the first app of
     * origem; an empty origem adds nothing. Example: with activities labelled "Status" and
     * "WhatsApp" and the term "Whats", only the second is added.
     */
    private void addCustom( List<InformacaoApp> destino , List<InformacaoApp> origem , String term ) {
        if ( origem.size() > 0 ) {
            boolean sucess = false;
            for (SaveActivity.InformacaoApp app : origem) {
                if ( app.sourceName != null && app.sourceName.contains( term ) ) {
                    sucess = true;
                    System.out.println( "CameraUtil.addCustom() encontrou o termo : " + term );
                    destino.add( app );
                    break;
                }
            }
            if ( !sucess ) {
                System.out.println( "CameraUtil.addCustom() adicionando o primeiro app existente" );
                destino.add( origem.get( 0 ) );
            }

        }
    }

    /**
     * Share target record: appPackage identifies the app, sourceName is the activity label that
     * addCustom matches, and appName is the display name taken from resources.
     */
    class InformacaoApp {
        public String appName;
        public String appPackage;
        public String sourceName;

        public static final String WHATSAPP = "com.whatsapp";
        public static final String FACEBOOK = "com.facebook.katana";
        public static final String INSTAGRAM = "com.instagram.android";
        public static final String TWITTER = "com.twitter.android";
        public static final String GOOGLEPLUS = "com.google.android.apps.plus";

    }
}
