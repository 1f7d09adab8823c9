/*
 * Camera-photo helpers for an Android app. loadSample reads the EXIF orientation through
 * getFileOrientation, then decodes a downsampled bitmap through loadBitmap, with the target
 * swapped for sideways photos, and finally turns the pixels upright through rotate. Other helpers
 * ask for runtime permissions, share a JPEG through a FileProvider content URI, build a
 * timestamped .jpg File inside a subfolder of the public Pictures directory, and ask the media
 * scanner to index a saved file. The permission helpers and loadSample are static; the sharing,
 * naming and folder helpers need an instance.
 */
package br.com.elmera.aplicativo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

    /**
     * verifyPermissao checks only the first entry of this array, but it requests every entry.
     */
    private static String[] PERMISSAO_ESCRITA = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static String[] PERMISSAO_CAMERA = new String[]{
            Manifest.permission.CAMERA
    };

    public void notifyGallery(Context context, File file) {

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(mediaScanIntent);

    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 6 gives 90, 3 gives 180 and 8 gives 270.
     * Any other value gives 0, including the default 1 used when the tag is absent. An exception
     * while reading the file is printed and also gives 0.
     */
    private static int getFileOrientation(String path) {

        try {
            final ExifInterface exif = new ExifInterface(path);
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            if (orientation == 6) {

                return 90;

            } else if (orientation == 3) {

                return 180;

            } else if (orientation == 8) {

                return 270;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * A 90 or 270 file holds its pixels sideways, so the target width and height are swapped for
     * decoding. After rotation the bitmap fits drawW by drawH.
     */
    public static Bitmap loadSample(String path, int drawW, int drawH) {

        System.out.println("CameraUtil.loadSample() solicitacao " + drawW + "x" + drawH);

        final int IMAGE_ROTATE = getFileOrientation(path);

        System.out.println("CameraUtil.loadSample image rotate : " + IMAGE_ROTATE);

        Bitmap bmp;

        if (IMAGE_ROTATE == 90 || IMAGE_ROTATE == 270) {

            // Example: a 90-degree photo with a 1080x1920 request is decoded against 1920x1080. It
            // becomes 1080 wide only after it is rotated.
            bmp = loadBitmap(path, drawH, drawW, false);

        } else {

            bmp = loadBitmap(path, drawW, drawH, false);
        }

        // A missing, unreadable or non-image file decodes to null.
        if (bmp == null)
            return null;

        System.out.println("CameraUtil.loadSample() retorno v2 : " + bmp.getWidth() + " x " + bmp.getHeight());

        // With 0 degrees the decoded bitmap is returned as is and no copy is made.
        if (IMAGE_ROTATE != 0) {

            Bitmap nbmp = rotate(bmp, IMAGE_ROTATE);

            // For 90, 180 or 270 degrees rotate returns a new bitmap, so the source can be recycled
            // once the copy exists.
            bmp.recycle();

            // Asks for a collection so the recycled pixels can be reclaimed before another large
            // allocation. The JVM treats this only as a hint.
            System.gc();

            bmp = nbmp;

        }

        return bmp;

    }

    /**
     * Rotates about the origin. createBitmap shifts the result into its new bounds, so a w x h
     * bitmap turned 90 or 270 degrees comes back h x w. The final true turns on filtering while
     * the pixels are transformed.
     */
    private static Bitmap rotate(Bitmap bitmap, int degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degree);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes the
     * pixels with a sample size computed from them. With useMin false, which is every call in this
     * file, the larger per-axis factor is used so that both sides shrink enough.
     */
    private static Bitmap loadBitmap(String url, float width, float height, boolean useMin) {

        System.out.println("CameraUtil.loadBitmap() bitmap solicitado : " + width + " x " + height);

        BitmapFactory.Options options = new BitmapFactory.Options();

        // In bounds-only mode decodeFile allocates no pixels and fills only outWidth and
        // outHeight. An undecodable file reports -1 for both, which leaves both factors at 1, and
        // the second decode then returns null.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(url, options);

        float decodeWidth = options.outWidth;
        float decodeHeight = options.outHeight;

        // scale factor per axis, never below 1
        float wTmp = decodeWidth > width ? decodeWidth / width : 1;
        float hTmp = decodeHeight > height ? decodeHeight / height : 1;

        double scale = useMin ? Math.min(wTmp, hTmp) : Math.max(wTmp, hTmp);

        System.out.println("CameraUtil.loadBitmap() " + url +
                "; arquivo original: " + decodeWidth + " x " + decodeHeight + "   escala largura : " + wTmp + " escala altura : " + hTmp + " scaleFator : " + scale);

        options.inJustDecodeBounds = false;

        // Ceil rounds a fractional factor up, so the sample never stays larger than requested.
        // Example: a 4000x3000 file against 1920x1080 gives factors 2.08 and 2.78; the max is
        // 2.78, so inSampleSize is 3.
        options.inSampleSize = (int) Math.ceil(scale);

        return BitmapFactory.decodeFile(url, options);

    }

    /**
     * Below API 23 permissions are granted at install, so this returns true. On newer versions it
     * returns false whenever the first permission is missing and shows the system request. The
     * answer then comes back through the activity's onRequestPermissionsResult with
     * PERMS_REQUEST_CODE, so the caller has to retry its action there.
     */
    private static boolean verifyPermissao(Activity activity, String[] permissionList, int PERMS_REQUEST_CODE) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ActivityCompat.checkSelfPermission(activity, permissionList[0]) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity, permissionList, PERMS_REQUEST_CODE);

                return false;
            }
        }

        return true;

    }

    public static boolean verifyPermissaoCamera(Activity activity, int PERMS_REQUEST_CODE) {

        return verifyPermissao(activity, PERMISSAO_CAMERA, PERMS_REQUEST_CODE);

    }

    public static boolean verifyPermissaoEscrita(Activity activity, int PERMS_REQUEST_CODE) {

        return verifyPermissao(activity, PERMISSAO_ESCRITA, PERMS_REQUEST_CODE);

    }

    public void shareJpeg(Context context, String path, final String message) {

        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws. The read-grant flag lets the receiving app open the content URI.
        final Uri uri = FileProvider.getUriForFile(context, "br.com.exemplo.aplicativo.provider", new File(path));

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setDataAndType(uri, "image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));

    }

    public void shareByPackage(Context context, String packageName, String path, String message) {

        // The earlier setType is replaced by setDataAndType, so the MIME type sent is whatever the
        // content resolver reports for the provider URI. setPackage limits the intent to that one
        // app.
        final Uri uri = FileProvider.getUriForFile(context, "br.com.exemplo.aplicativo.provider", new File(path));

        Intent intent = new Intent();
        intent.setType("image/jpeg");
        intent.setPackage(packageName);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setDataAndType(uri, context.getContentResolver().getType(uri));

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));

    }

    public String generateName() {

        // The name has millisecond resolution. Two calls within the same millisecond return the
        // same name.
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date());

        name += ".jpg";

        return name;
    }

    /**
     * Creates the public Pictures directory if it is missing. The result of mkdirs is not checked.
     */
    private String getGalleryFolder() {

        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (!file.exists()) {

            file.mkdirs();

        }

        return file.getAbsolutePath();
    }

    private String getFinalPathFolder() {

        String path = getGalleryFolder();

        File file = new File(path + "/Estudio Exemplo/");

        if (!file.exists()) {

            file.mkdirs();

        }

        return file.getAbsolutePath();
    }

    /**
     * Gera o objeto de arquivo vazio na pasta de imagens
     */
    public File generateFile() {

        String namePhoto = generateName();

        String folder = getFinalPathFolder();

        // Only a path is built here and nothing is written to it. The folders above have already
        // been created by getFinalPathFolder.
        File file = new File(folder + File.separator + namePhoto);

        return file;

    }

}
