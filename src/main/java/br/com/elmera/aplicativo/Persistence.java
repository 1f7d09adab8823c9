/*
 * Thin static wrapper over the app's default SharedPreferences for string values; a null context
 * makes a write do nothing and makes a read return null.
 */
package br.com.elmera.aplicativo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Persistence {

    public static void storeKeyWithValue(Context c, String chave , String data){
        if (c != null) {
            System.out.println("Persistence.storeKeyWithValue " + chave );
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( c ).edit();
            editor.putString( chave , data );
            // commit writes synchronously before returning, so the value can be read right after.
            editor.commit();
        }
    }

    public static String getKeyValue(Context c, String chave ) {
        if (c != null) {
            // A missing key yields the string "Indefinido" rather than null.
            return PreferenceManager.getDefaultSharedPreferences( c ).getString( chave , "Indefinido" );
        }
        System.out.println("Persistence.isAdPurchase FALSE (ac == null)");
        return null;
    }

}
