package com.pelsavik.easystudy.auxiliary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a picture of a view and shares it: the view is drawn into a bitmap, the bitmap is written
 * as a PNG file to the external storage, and the file is offered to other apps through the app's
 * file provider.
 */
public class ScreenshotHelper {

    /**
     * The view must already be laid out, since the bitmap takes its current size. The background
     * is painted white first, so transparent parts of the view do not come out black.
     */
    public static Bitmap captureView(ViewGroup view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap to fileName in the external storage root, replacing an earlier file of
     * that name. A failed write is only printed; the file is returned either way.
     */
    public static File saveBitmap(Bitmap bitmap, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Opens the chooser with a send intent for the image, readable by the app the user picks.
     */
    public static void shareImage(File file, Activity activity) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * True when the storage permission is held; otherwise it is requested (request code 1) and
     * false is returned.
     */
    public static boolean checkStoragePermission(Activity activity) {
        return AppUtils.requestStoragePermission(activity);
    }
}
