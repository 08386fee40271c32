/*
 * Loads a fixed catalogue of PNG images and hands decoded bitmaps to views; each image is
 * registered in the static block with an exact byte length and SHA-256 digest. Public calls look
 * up the image on the caller's thread, and when its bitmap is missing they record the waiting view
 * and queue one background load. The load tries the on-disk cache, then a legacy folder for domino
 * images, then an HTTPS download, and writes fresh downloads back to the cache. Results come back
 * on the main looper, where waiting views are updated or invalidated and a failure schedules a
 * delayed retry with growing back-off.
 */
package com.pelrera.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

final class AppImageStore {
    /**
     * The PNG file signature; readVerified rejects any data that does not begin with these eight
     * bytes before it computes the hash.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two daemon worker threads run load off the main thread without keeping the process alive, so
     * at most two images load at once.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "trio-art");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by image name and filled only by the static block through add, so an unknown name
     * makes every public method do nothing or return null.
     */
    private static final Map<String, Image> IMAGES = new HashMap<>();

    private AppImageStore() {}

    /**
     * Returns the bitmap if it is already decoded, otherwise null. For a registered but unloaded
     * name the view is recorded with false, so on success it is invalidated to redraw and can call
     * get again rather than receiving the bitmap.
     */
    static Bitmap get(View view, String name) {
        Image image = IMAGES.get(name);
        if (image != null && image.bitmap == null) {
            image.views.put(view, false);
            queue(view.getContext(), image);
        }
        return image == null ? null : image.bitmap;
    }

    /**
     * Sets the bitmap at once when it is loaded; otherwise the view is recorded with true so
     * complete calls setImageBitmap on it later.
     */
    static void display(ImageView view, String name) {
        Image image = IMAGES.get(name);
        if (image == null) return;
        if (image.bitmap != null) view.setImageBitmap(image.bitmap);
        else {
            image.views.put(view, true);
            queue(view.getContext(), image);
        }
    }

    /**
     * Queues loads without recording any view, so after a failed prefetch the delayed retry finds
     * no waiting view and does not requeue.
     */
    static void prefetch(Context context, String... names) {
        for (String name : names) {
            Image image = IMAGES.get(name);
            if (image != null) queue(context, image);
        }
    }

    /**
     * Attaches owner to every unloaded card_ image, so owner is invalidated once for each of those
     * images that finishes loading.
     */
    static void prefetchCards(View owner) {
        for (Image image : IMAGES.values()) {
            if (image.name.startsWith("card_") && image.bitmap == null) {
                image.views.put(owner, false);
                queue(owner.getContext(), image);
            }
        }
    }

    /**
     * Skips the request when the bitmap exists, a load is in flight, or the back-off window after
     * the last failure has not passed. The loading flag is set here and cleared only in complete,
     * so an image has at most one pending load.
     */
    private static void queue(Context context, Image image) {
        if (image.bitmap != null || image.loading
                || SystemClock.elapsedRealtime() < image.retryAt) return;
        image.loading = true;
        // The application context is captured so the background task does not hold on to an
        // activity.
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            Bitmap bitmap = load(app, image);
            // Posting the result to MAIN keeps the updates to bitmap, loading and views on the
            // main looper.
            MAIN.post(() -> complete(app, image, bitmap));
        });
    }

    /**
     * On success, stores the bitmap, delivers it to each live waiting view and drops all
     * registrations; on failure the views stay registered for the retry.
     */
    private static void complete(Context context, Image image, Bitmap bitmap) {
        image.loading = false;
        if (bitmap != null) {
            image.bitmap = bitmap;
            for (Map.Entry<View, Boolean> entry : image.views.entrySet()) {
                View view = entry.getKey();
                if (view == null) continue;
                if (entry.getValue()) ((ImageView) view).setImageBitmap(bitmap);
                else view.postInvalidateOnAnimation();
            }
            image.views.clear();
            return;
        }
        // Exponential back-off, then retry only if a waiting view is still on screen.
        long delay = Math.min(120_000L, 10_000L << Math.min(image.failures++, 4));
        image.retryAt = SystemClock.elapsedRealtime() + delay;
        // The extra 50 ms puts the check past retryAt so the back-off test in queue lets it
        // through; a single attached, visible waiting view is enough to requeue.
        MAIN.postDelayed(() -> {
            for (View view : image.views.keySet()) {
                if (view != null && view.isAttachedToWindow() && view.isShown()
                        && view.getWindowVisibility() == View.VISIBLE) {
                    queue(context, image);
                    return;
                }
            }
        }, delay + 50L);
    }

    private static Bitmap load(Context context, Image image) {
        // Cache files live under the no-backup directory, and their names start with the hash, so
        // a changed digest maps to a new file.
        File folder = new File(context.getNoBackupFilesDir(), "android-art");
        AtomicFile file = new AtomicFile(new File(folder, image.file));
        byte[] data = readCache(file, image);
        // Domino images may also sit in an older files-dir folder named by image name only. Those
        // pass the same length and hash check but are not copied into the new cache.
        if (data == null && image.domino) {
            File old = new File(new File(context.getFilesDir(), "domino-art"),
                    image.name + ".png");
            data = readCache(new AtomicFile(old), image);
        }
        // Verified cached bytes are decoded and returned without any download, even if decoding
        // yields null.
        if (data != null) return decode(data);
        data = download(image);
        if (data == null) return null;
        Bitmap bitmap = decode(data);
        // Only bytes that both verify and decode are written to the cache.
        if (bitmap != null) persist(file, data);
        return bitmap;
    }

    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions; an image with no readable size, or with a side
        // larger than 2048 pixels, is refused.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth < 1 || options.outHeight < 1
                || options.outWidth > 2048 || options.outHeight > 2048) return null;
        int largest = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (largest / options.inSampleSize > 900) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] readCache(AtomicFile file, Image image) {
        // Any read or verification failure, including a missing file, comes back as null so load
        // falls through to the next source.
        try (FileInputStream input = file.openRead()) {
            return readVerified(input, image);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static void persist(AtomicFile file, byte[] data) {
        FileOutputStream output = null;
        try {
            // AtomicFile writes to a new file and keeps the previous one as a backup until
            // finishWrite; on an error, failWrite discards the partial write and restores the old
            // file.
            output = file.startWrite();
            output.write(data);
            file.finishWrite(output);
        } catch (IOException | RuntimeException ignored) {
            if (output != null) file.failWrite(output);
        }
    }

    private static byte[] download(Image image) {
        HttpsURLConnection connection = null;
        try {
            // The remote folder follows the same domino/android split, and the requested file name
            // carries the expected hash.
            String folder = image.domino ? "/domino-art/" : "/android-art/";
            connection = (HttpsURLConnection) new URL("https://art.example"
                    + folder + image.file).openConnection(Proxy.NO_PROXY);
            // Redirects and proxies are disabled and timeouts are a few seconds; every failure
            // returns null, which makes complete schedule a back-off.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(6_000);
            connection.setRequestProperty("Accept", "image/png");
            // Identity encoding keeps the declared length comparable with the expected raw size.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != 200) return null;
            long length = connection.getContentLengthLong();
            // A missing length (-1) is allowed because readVerified still enforces the exact size.
            if (length >= 0 && length != image.bytes) return null;
            // Parameters and case are dropped, so "Image/PNG; q=1" becomes image/png; a missing
            // type becomes the string "null" and is rejected.
            String type = String.valueOf(connection.getContentType()).split(";", 2)[0]
                    .trim().toLowerCase(Locale.ROOT);
            if (!"image/png".equals(type)) return null;
            try (InputStream input = connection.getInputStream()) {
                return readVerified(input, image);
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Accepts only an exact-length PNG whose SHA-256 matches the expected hash.
    private static byte[] readVerified(InputStream input, Image image) throws IOException {
        // Reads exactly image.bytes bytes into the buffer; a stream that ends early returns null.
        byte[] data = new byte[image.bytes];
        for (int total = 0; total < data.length; ) {
            int count = input.read(data, total, data.length - total);
            if (count <= 0) return null;
            total += count;
        }
        // One more readable byte means the stream is longer than expected.
        if (input.read() != -1) return null;
        for (int i = 0; i < PNG.length; i++) if (data[i] != PNG[i]) return null;
        try {
            if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(data),
                    image.hash)) return null;
        } catch (NoSuchAlgorithmException error) {
            // readCache and download both catch this as a RuntimeException, so a missing algorithm
            // also ends as a null result.
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
        return data;
    }

    /**
     * A later call with the same name replaces the earlier entry.
     */
    private static void add(String name, String hash, int bytes, boolean domino) {
        IMAGES.put(name, new Image(name, hash, bytes, domino));
    }

    static {
        // Each entry gives the name, hex SHA-256, exact byte size and whether the image uses the
        // domino folders; the size must match the stored or served file exactly for a load to
        // succeed.
        add("card_ac", "ad7147f9adde26f84652b5c31112cbd96707d4e213aabcf6c3607ee47b682f5e", 6_274, false);
        add("card_ad", "778ce0393ef6e1894d785797749d5a12b621bcba4dc5bdcda2de73d88abdf164", 5_283, false);
        add("card_ah", "6f6d877a6017fd00269afb602cc2180cb9f7523f9c92efd7f953873a1d289589", 5_511, false);
        add("card_as", "61cff5a6e1112a860a8d8d2206401a5fbce58cce6096c5dbd042ba8d4528499c", 11_418, false);
        add("card_jc", "786864c74f67e072232297ecbf9dac12fb4f66ea66f186cb9dadb7f1840d343e", 83_215, false);
        add("card_jd", "6622265adce039e9240601481e0e83f45d8e563dbcc81c16dfe74bb5898c9059", 82_726, false);
        add("card_jh", "08ac5069b574c06ceea0af5fd2752768868c283e408ae7c26a81114f8c927818", 77_048, false);
        add("card_js", "bad32e7f55f0536f3183df4489ed49de1f136ddbd94b1aecec54c963086f6fa9", 79_145, false);
        add("card_kc", "0446be8ef52fd72b63b5a58f511d36c9b437e0aa8f90846a3fe226495d37b879", 72_546, false);
        add("card_kd", "c7bf216d6b3bd526b47c72cc11ca0f88d4fabc2671e8bc54c90ad46d3644f4e8", 75_313, false);
        add("card_kh", "a3963cd03e47fab7db6582f10a0c9fffcc43eff80f7baaebe939e12d2c6b6902", 83_350, false);
        add("card_ks", "8e95ccc3effb361bebc62609591a3393f43ebbfa9c3b919954b5680af3996e26", 87_085, false);
        add("card_qc", "66045d87397d02057c00e6280615392a12619ac55c7bf2f7e7019aa473dfe5e9", 75_602, false);
        add("card_qd", "716f03fee696695881aa0cda1cd1e9b147e8d24f13b1747e771857f2e7a39a24", 90_973, false);
        add("card_qh", "40a15021f0a0bb68ceabf0c5f7e4d44b57a323a9ddcce2736ee063774298e452", 91_337, false);
        add("card_qs", "a075b48a7641461783d1bc2fc3773f590860b3dac2327f5937fa72c9e3ad0ed3", 83_670, false);
        add("club_principal_logo", "a61f6e9ffd7e69a77388795f9a7727e3f93cc3cbe81c8607da0f243789acbfc5", 39_913, false);
        add("domino_hand_pinch", "fd699beeaeb6eb3f3bc93183cf748722d608709cd4d4f4c1b752204acc106464", 469_824, true);
        add("domino_hand_light", "c2c9ed6d59398eab43ec7c00f7926ba159631491ba87f7a7c957f77cda555442", 325_276, true);
        add("domino_hand_deep", "f77da50f2fb2fc4ef52cc1c07ed81f6361fa45e5ffbfb940266be41889dd413d", 384_155, true);
        add("domino_hand_olive", "6dcd6a536489fa02656f625be24b68c4813115c13c196fc4c0f7bc9b5f7fd6d4", 362_519, true);
        add("domino_hand_knock_pinch", "75838cffb44edfaac1f7737b95770bdea16b155401a4d6af1c3e880fd3e6e505", 347_674, true);
        add("domino_hand_knock_light", "545dfea903275c5fb5fbd7ab4b7f96c09ae7444793dfa81d90ef0357d0676628", 323_608, true);
        add("domino_hand_knock_deep", "1df932606988da18fca1788c9e81a3655b02a3e9544d9d4c62b41163b15eb9d0", 360_762, true);
        add("domino_hand_knock_olive", "51ea73c9ca7b3bd03b52386460d21232f91a5e17960cb2e3bc5dd3f4ec5bdcd7", 362_754, true);
    }

    /**
     * Per-image state: hash, file, bytes and domino are read on worker threads, while loading,
     * bitmap, failures, retryAt and views change in queue and complete.
     */
    private static final class Image {
        final String name, file;
        final int bytes;
        final boolean domino;
        final byte[] hash = new byte[32];
        /**
         * Weak keys let waiting views be garbage-collected; the Boolean selects setImageBitmap
         * (true) or an invalidate (false).
         */
        final Map<View, Boolean> views = new WeakHashMap<>();
        boolean loading;
        Bitmap bitmap;
        int failures;
        long retryAt;

        Image(String name, String hash, int bytes, boolean domino) {
            this.name = name;
            this.file = hash + "-" + name + ".png";
            this.bytes = bytes;
            this.domino = domino;
            // Each pair of hex characters becomes one byte, so the string needs at least 64 hex
            // digits; "ff" parses to 255 and is cast to -1.
            for (int i = 0; i < this.hash.length; i++) {
                this.hash[i] = (byte) Integer.parseInt(hash.substring(i * 2, i * 2 + 2), 16);
            }
        }
    }
}
