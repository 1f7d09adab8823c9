package br.com.elmera.aplicativo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import br.com.elmera.aplicativo.cenario.CenarioUtil;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** Test helpers: what the device does at process start, and scenarios as a download leaves them. */
class Cenarios {

    static final int MOLDURA_1 = Color.BLUE;
    static final int MOLDURA_2 = Color.YELLOW;
    static final int ACESSORIO = Color.MAGENTA;

    /** Android creates the manifest's providers at process start; Robolectric does not. */
    static void iniciarFirebase() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider( FirebaseInitProvider.class , "br.com.elmera.aplicativo.firebaseinitprovider" );
    }

    /**
     * The device's part for the FileProvider: Android creates it at process start, with one root
     * for external storage and its Pictures (Robolectric gives them two), and its cache of roots
     * lives as long as the process (here each test has new folders).
     */
    static void iniciarFileProvider() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
        ShadowEnvironment.setExternalStorageDirectory( pictures.getParentFile().toPath() );
        Field cache = FileProvider.class.getDeclaredField( "sCache" );
        cache.setAccessible( true );
        ((Map<?, ?>) cache.get( null )).clear();
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider( FileProvider.class ).create( context.getPackageManager()
                .resolveContentProvider( "br.com.exemplo.aplicativo.provider" , PackageManager.GET_META_DATA ) );
    }

    /** A scenario folder with thumb.png, two frames (a coloured border) and one solid accessory. */
    static File criarCenario( Context context , String pasta , String descricao ) throws IOException {
        File dir = new File( CenarioUtil.getCenarioFolder( context ) , pasta );
        new File( dir , "molduras" ).mkdirs();
        new File( dir , "itens" ).mkdirs();
        png( new File( dir , "thumb.png" ) , 10 , 10 , Color.GRAY , false );
        png( new File( dir , "molduras/m1.png" ) , 100 , 100 , MOLDURA_1 , true );
        png( new File( dir , "molduras/m2.png" ) , 100 , 100 , MOLDURA_2 , true );
        png( new File( dir , "itens/a.png" ) , 50 , 50 , ACESSORIO , false );
        Persistence.storeKeyWithValue( context , pasta , descricao );
        Persistence.storeKeyWithValue( context , pasta + "HashTag" , "#" + pasta );
        return dir;
    }

    /** With borda, only a border a tenth of the size wide is painted; the middle is transparent. */
    static void png( File file , int w , int h , int color , boolean borda ) throws IOException {
        Bitmap bmp = Bitmap.createBitmap( w , h , Bitmap.Config.ARGB_8888 );
        bmp.eraseColor( color );
        if (borda) {
            for (int x = w / 10; x < w - w / 10; x++) {
                for (int y = h / 10; y < h - h / 10; y++) {
                    bmp.setPixel( x , y , Color.TRANSPARENT );
                }
            }
        }
        FileOutputStream out = new FileOutputStream( file );
        bmp.compress( file.getName().endsWith( ".png" ) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG , 100 , out );
        out.close();
    }

    /** Runs the main looper until the condition holds, while AsyncTasks work on their threads. */
    static void esperar( Callable<Boolean> condicao ) throws Exception {
        long fim = System.currentTimeMillis() + 15000;
        while (!condicao.call()) {
            if (System.currentTimeMillis() > fim) {
                fail( "timed out" );
            }
            shadowOf( Looper.getMainLooper() ).idle();
            Thread.sleep( 20 );
        }
    }
}
