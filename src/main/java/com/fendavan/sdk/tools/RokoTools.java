/*
 * Static helpers with no state of their own: each method stands alone and reads what it needs from
 * a system service, the content resolver or the RokoMobi settings, so they can be called in any
 * order. The thumbnail helper decodes an image twice, first for its size and then for its pixels.
 */
package com.fendavan.sdk.tools;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fendavan.sdk.RokoMobi;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RokoTools {

    /**
     * True when one of this application's processes is in the foreground.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // startsWith also matches extra processes named after the package, such as
                // "package:service", so any of them in the foreground counts.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.startsWith(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The current time in UTC, e.g. "2017-03-01T12:30:00.000Z".
     */
    public static String currentTimeISO() {
        // A new formatter on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The 'Z' in the pattern is a literal, so the zone must be UTC for the suffix to be true.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The SDK's device id (kept in the RokoMobi preferences).
     */
    public static String getDeviceId(Context context) {
        return RokoMobi.getSettings().getDeviceId();
    }

    public static boolean hasReadContactsPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The image at uri scaled down to fit maxWidth x maxHeight (keeping its proportions); null when
     * it cannot be read.
     */
    public static Bitmap createImageThumb(Uri uri, int maxWidth, int maxHeight, Context context) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only reads the image's width and height into options and allocates no
            // pixels.
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass consumes the stream, so a second stream is opened for the real
            // decode.
            in.close();
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while halving again still leaves both sides at least the
            // maximum: 4000x3000 into 500x500 stops at 4 (8 would give 375 high) and decodes about
            // 1000x750.
            while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                    && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }
            // Continuing the example, scale is min(1, 500/1000, 500/750) = 0.5, giving 500x375.
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            if (scale >= 1f) {
                return bitmap;
            }
            // Math.max(1, ...) keeps each side at least one pixel for createScaledBitmap.
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        } catch (Exception e) {
            // Any exception, including one from opening or closing either stream, ends in null.
            return null;
        }
    }
}
