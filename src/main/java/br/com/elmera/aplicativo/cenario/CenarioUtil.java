/*
 * Manages scenario folders stored under <filesDir>/Studio Exemplo/Cenarios/<folder name> in
 * app-internal storage. getListaCenarios turns every subfolder holding a thumb.png into a Cenario.
 * It reads the description from Persistence under the folder name and the hashtag under the folder
 * name plus "HashTag". excluirCenario removes a folder and its contents. generateCameraFile
 * creates an empty, timestamp-named .jpg in the app's external Pictures directory.
 */
package br.com.elmera.aplicativo.cenario;

import android.content.Context;
import android.os.Environment;

import br.com.elmera.aplicativo.Persistence;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CenarioUtil {

    public final static String FOLDER_ROOT_NAME = "Studio Exemplo";
    public final static String FOLDER_CENARIOS = "Cenarios";
    public final static String TEMP_ZIP_FILE = "temp_zip";

    public static File generateCameraFile(Context mContext) throws IOException {
        // File.createTempFile inserts generated characters between this prefix and ".jpg", so two
        // calls in the same second still get distinct files.
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    public static void excluirCenario(Context context, String nomePasta) {

        String pathCena = context.getFilesDir().getAbsolutePath() + File.separator + CenarioUtil.FOLDER_ROOT_NAME
                + File.separator + CenarioUtil.FOLDER_CENARIOS + File.separator + nomePasta;

        // Deletes each child first because File.delete only removes an empty directory. The final
        // delete's result is just logged, and a missing folder gives null here and a false result.
        File[] files = new File(pathCena).listFiles();

        if(files != null) {
            for (File f : files) {
                excluirArquivos(f);
            }
        }

        boolean deletouPasta = new File(pathCena).delete();
        System.out.println("CenarioUtil.excluirCenario deletouPasta : " + deletouPasta);
    }

    private static void excluirArquivos(File arquivo) {
        System.out.println("CenarioUtil.excluirArquivos " + arquivo.getAbsolutePath() + " ; isDirectory : " + arquivo.isDirectory());
        // Clears only one level inside a subdirectory; a directory nested deeper stays non-empty,
        // so its delete and every parent delete return false.
        if (arquivo.isDirectory()) {
            File[] files = arquivo.listFiles();
            for(File f : files) {
                f.delete();
            }
        }

        arquivo.delete();
    }

    public static String getCenarioFolder(Context context) {
        // Ends with a separator so callers can append a folder name directly.
        return context.getFilesDir().getAbsolutePath() + File.separator + FOLDER_ROOT_NAME + File.separator + FOLDER_CENARIOS + File.separator;
    }

    public static List<Cenario> getListaCenarios(Context context) {
        File[] files = new File(getCenarioFolder(context)).listFiles();
        List<Cenario> lista = new ArrayList<>();

        if (files != null) {
            for (File fCenario : files) {

                String thumb = fCenario.getAbsolutePath() + File.separator + "thumb.png";

                // Entries that are plain files or lack thumb.png are skipped. The order follows
                // listFiles, which is unspecified.
                if (fCenario.isDirectory() && new File(thumb).exists()) {
                    String descricao = Persistence.getKeyValue(context, fCenario.getName());
                    String hashTag = Persistence.getKeyValue(context, fCenario.getName() + "HashTag");

                    Cenario cena = new Cenario(thumb, fCenario.getName(), descricao, hashTag);

                    lista.add(cena);
                    System.out.println("CenarioUtil.getListaCenarios descricao : " + cena);
                }
                else {
                    System.out.println("CenarioUtil.getListaCenarios CENARIO DESCARTADO : " + fCenario.getAbsolutePath());
                }
            }
        }
        else {
            System.out.println("CenarioUtil.getListaCenarios CENARIOS. FILES == NULL");
        }

        return lista;
    }
}
