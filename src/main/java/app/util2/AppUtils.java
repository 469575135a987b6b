/*
 * Static Android helpers: hiding the soft keyboard, copying text to the clipboard with a toast, a
 * two-pass stack blur of bitmaps, reading image bounds and package versions, checking the network,
 * and string helpers. Most string helpers search for or replace strings produced by
 * StringDecoder.decode, so their exact behavior depends on those decoded values. isUrlPattern
 * builds on isSuffixMatch, and unescapeUnicode passes its output through cleanText.
 * copyToClipboard uses the shared APP.context, so that context must be set before it is called.
 */
package app.util2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import app.core.StringDecoder;
import app.util.ToastUtils;
import app.util.TextCheckUtils;

import com.cyrovia.md5.APP;

import java.lang.reflect.Array;

public class AppUtils {
    /**
     * The first clause compares where the first occurrence of expected starts with where a suffix
     * of that length would start: for raw "file.txt" and expected ".txt", indexOf gives 4 and 8 -
     * 4 is 4, so it is true. The second clause also accepts expected followed by a decoded string
     * anywhere after index 0; a match at index 0 is not counted.
     */
    public static boolean isSuffixMatch(String raw, String expected) {
        return raw.indexOf(expected) == raw.length() - expected.length() || raw.indexOf(expected + StringDecoder.decode(new byte[]{}, new byte[]{})) > 0;
    }

    /**
     * Returns silently when there is no manager or no focused view, because hiding needs the
     * focused view's window token; the flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (inputMethodManager == null || activity.getCurrentFocus() == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 2);
    }

    /**
     * Null or empty text returns before the clipboard or toast is touched; otherwise the clip
     * label is the text's hash code as a decimal string, and a short toast follows the copy.
     */
    public static void copyToClipboard(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        ((ClipboardManager) APP.context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}))).setPrimaryClip(ClipData.newPlainText(name.hashCode() + "", name));
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Blurs a mutable copy, so the caller's bitmap is not changed; a radius below 1 returns null
     * rather than a copy. Each pass slides a window of 2*radius+1 pixels whose weights rise
     * linearly to radius+1 at the centre and fall again. A running weighted sum plus separate sums
     * for the incoming and outgoing halves let each one-pixel step be updated in constant time
     * instead of re-adding the whole window.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
        if (radius >= 1) {
            int w = copy.getWidth();
            int h = copy.getHeight();
            int wh = w * h;
            int[] pix = new int[wh];
            copy.getPixels(pix, 0, w, 0, 0, w, h);
            int wm = w - 1;
            int hm = h - 1;
            int div = radius + radius + 1;
            int[] r = new int[wh];
            int[] g = new int[wh];
            int[] b = new int[wh];
            // Sized to the larger dimension because the horizontal pass caches column indices here
            // and the vertical pass reuses it for row offsets.
            int[] vmin = new int[Math.max(w, h)];
            // The weights 1..radius+1..1 sum to divsum squared: for radius 2, div is 5, divsum is
            // 3, weights 1,2,3,2,1 sum to 9, so dv[sum] = sum / 9 is the weighted average. The
            // table holds 256 * 9 entries, enough for a window of all-255 values.
            int divsum = (div + 1) >> 1;
            int divsumSquared = divsum * divsum;
            int[] dv = new int[(divsumSquared * 256)];
            for (int i = 0; i < dv.length; i++) {
                dv[i] = i / divsumSquared;
            }
            // Equivalent to new int[div][3]: a ring buffer holding the red, green and blue values
            // of each pixel currently in the window.
            int[][] stack = (int[][]) Array.newInstance(Integer.TYPE, new int[]{div, 3});
            int r1 = radius + 1;
            int yi = 0;
            int yw = 0;
            // horizontal pass
            for (int y = 0; y < h; y++) {
                int rinsum = 0;
                int ginsum = 0;
                int binsum = 0;
                int routsum = 0;
                int goutsum = 0;
                int boutsum = 0;
                int rsum = 0;
                int gsum = 0;
                int bsum = 0;
                // Primes the window for the first pixel of the row; indices left of 0 or right of
                // wm are clamped, so edge pixels are repeated. Entries right of centre go into the
                // incoming sums, the centre and left side into the outgoing sums.
                for (int i = -radius; i <= radius; i++) {
                    int p = pix[yi + Math.min(wm, Math.max(i, 0))];
                    int[] sir = stack[i + radius];
                    // Masks 0xFF0000, 0xFF00 and 0xFF pull the red, green and blue channels out of
                    // the ARGB int.
                    sir[0] = (p & 16711680) >> 16;
                    sir[1] = (p & 65280) >> 8;
                    sir[2] = p & 255;
                    int rbs = r1 - Math.abs(i);
                    rsum += sir[0] * rbs;
                    gsum += sir[1] * rbs;
                    bsum += sir[2] * rbs;
                    if (i > 0) {
                        rinsum += sir[0];
                        ginsum += sir[1];
                        binsum += sir[2];
                    } else {
                        routsum += sir[0];
                        goutsum += sir[1];
                        boutsum += sir[2];
                    }
                }
                int stackpointer = radius;
                int x = 0;
                while (x < w) {
                    // The average is written before the window moves, so position x gets the
                    // window centred on x.
                    r[yi] = dv[rsum];
                    g[yi] = dv[gsum];
                    b[yi] = dv[bsum];
                    // Subtracting the outgoing sum lowers every left-half weight by one; the
                    // oldest stack entry, at (stackpointer - radius + div) % div, then leaves the
                    // window and its slot is reused for the incoming pixel.
                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;
                    int[] sir2 = stack[((stackpointer - radius) + div) % div];
                    routsum -= sir2[0];
                    goutsum -= sir2[1];
                    boutsum -= sir2[2];
                    // Incoming column indices depend only on x, so they are computed on the first
                    // row and reused by every later row; clamping to wm repeats the right edge.
                    if (y == 0) {
                        vmin[x] = Math.min(x + radius + 1, wm);
                    }
                    int p2 = pix[yw + vmin[x]];
                    sir2[0] = (p2 & 16711680) >> 16;
                    sir2[1] = (p2 & 65280) >> 8;
                    sir2[2] = p2 & 255;
                    int rinsum2 = rinsum + sir2[0];
                    int ginsum2 = ginsum + sir2[1];
                    int binsum2 = binsum + sir2[2];
                    rsum += rinsum2;
                    gsum += ginsum2;
                    bsum += binsum2;
                    // Advancing the pointer moves the new centre pixel from the incoming half to
                    // the outgoing half, which keeps both half sums correct for the next step.
                    stackpointer = (stackpointer + 1) % div;
                    int[] sir3 = stack[stackpointer % div];
                    routsum += sir3[0];
                    goutsum += sir3[1];
                    boutsum += sir3[2];
                    rinsum = rinsum2 - sir3[0];
                    ginsum = ginsum2 - sir3[1];
                    binsum = binsum2 - sir3[2];
                    yi++;
                    x++;
                }
                yw += w;
            }
            // vertical pass
            for (int x2 = 0; x2 < w; x2++) {
                int rinsum3 = 0;
                int ginsum3 = 0;
                int binsum3 = 0;
                int routsum2 = 0;
                int goutsum2 = 0;
                int boutsum2 = 0;
                int rsum2 = 0;
                int gsum2 = 0;
                int bsum2 = 0;
                // yp starts radius rows above the top and Math.max clamps it to row 0, repeating
                // the top row; yp stops advancing once i6 reaches hm, which keeps positions inside
                // the image when it has fewer rows than the window.
                int yp = -radius * w;
                for (int i6 = -radius; i6 <= radius; i6++) {
                    int pos = Math.max(0, yp) + x2;
                    int[] sir4 = stack[i6 + radius];
                    sir4[0] = r[pos];
                    sir4[1] = g[pos];
                    sir4[2] = b[pos];
                    int rbs2 = r1 - Math.abs(i6);
                    rsum2 += r[pos] * rbs2;
                    gsum2 += g[pos] * rbs2;
                    bsum2 += b[pos] * rbs2;
                    if (i6 > 0) {
                        rinsum3 += sir4[0];
                        ginsum3 += sir4[1];
                        binsum3 += sir4[2];
                    } else {
                        routsum2 += sir4[0];
                        goutsum2 += sir4[1];
                        boutsum2 += sir4[2];
                    }
                    if (i6 < hm) {
                        yp += w;
                    }
                }
                int stackpointer2 = radius;
                int yi2 = x2;
                int y2 = 0;
                while (y2 < h) {
                    int stackpointer3 = stackpointer2;
                    // Keeps the original alpha byte (mask 0xFF000000) and replaces only the colour
                    // channels with the vertically averaged values.
                    pix[yi2] = (pix[yi2] & -16777216) | (dv[rsum2] << 16) | (dv[gsum2] << 8) | dv[bsum2];
                    rsum2 -= routsum2;
                    gsum2 -= goutsum2;
                    bsum2 -= boutsum2;
                    int[] sir5 = stack[((stackpointer3 - radius) + div) % div];
                    routsum2 -= sir5[0];
                    goutsum2 -= sir5[1];
                    boutsum2 -= sir5[2];
                    if (x2 == 0) {
                        // Stores the incoming row already multiplied by w, clamped to the last
                        // row, so adding x2 gives the array index directly; it is filled on the
                        // first column and reused for the rest.
                        vmin[y2] = Math.min(y2 + r1, hm) * w;
                    }
                    int p3 = x2 + vmin[y2];
                    sir5[0] = r[p3];
                    sir5[1] = g[p3];
                    sir5[2] = b[p3];
                    int rinsum4 = rinsum3 + sir5[0];
                    int ginsum4 = ginsum3 + sir5[1];
                    int binsum4 = binsum3 + sir5[2];
                    rsum2 += rinsum4;
                    gsum2 += ginsum4;
                    bsum2 += binsum4;
                    stackpointer2 = (stackpointer3 + 1) % div;
                    int[] sir6 = stack[stackpointer2];
                    routsum2 += sir6[0];
                    goutsum2 += sir6[1];
                    boutsum2 += sir6[2];
                    rinsum3 = rinsum4 - sir6[0];
                    ginsum3 = ginsum4 - sir6[1];
                    binsum3 = binsum4 - sir6[2];
                    yi2 += w;
                    y2++;
                }
            }
            // Only the copy receives the blurred pixels; the intermediate r, g and b arrays hold
            // the horizontal-pass result.
            copy.setPixels(pix, 0, w, 0, 0, w, h);
        } else {
            copy = null;
        }
        return copy;
    }

    /**
     * The search starts at index 10, so a marker earlier in the string is ignored and any match is
     * at least 10; the result keeps one character past the match start, so a match at 15 gives the
     * first 16 characters. Without a match the input is returned unchanged.
     */
    public static String truncateLongText(String raw) {
        int truncatePos = raw.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{}), 10);
        return truncatePos > 0 ? raw.substring(0, truncatePos + 1) : raw;
    }

    /**
     * With inJustDecodeBounds only the header is read and no pixels are allocated; on a decode
     * failure BitmapFactory leaves both outputs at -1.
     */
    public static int[] getImageSize(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    public static String[] emptyArray() {
        return new String[0];
    }

    /**
     * Any failure, such as a missing package, prints the stack trace and returns a decoded
     * fallback string instead of throwing.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return StringDecoder.decode(new byte[0], new byte[0]);
        }
    }

    /**
     * Reads the integer versionCode field; any failure falls back to 1.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Eight replacements run in sequence, each on the previous result, so reordering them can
     * change the output; the third replaces its match with a single space.
     */
    public static String cleanText(String text) {
        return text.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})).replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})).replace(StringDecoder.decode(new byte[]{}, new byte[]{}), " ").replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})).replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})).replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})).replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})).replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Requires the decoded prefix; after that, either of two decoded substrings found past index 0
     * or any of three endings checked through isSuffixMatch is enough.
     */
    public static boolean isUrlPattern(String source) {
        return source.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) && (source.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0 || source.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0 || isSuffixMatch(source, StringDecoder.decode(new byte[]{}, new byte[]{})) || isSuffixMatch(source, StringDecoder.decode(new byte[]{}, new byte[]{})) || isSuffixMatch(source, StringDecoder.decode(new byte[]{}, new byte[]{})));
    }

    public static boolean isValidText(String input) {
        return TextCheckUtils.isMobileNumber(input);
    }

    public static boolean isValidName(String input) {
        return TextCheckUtils.isLinkLike(input);
    }

    /**
     * False for a null context, a missing ConnectivityManager or no active network; otherwise the
     * result is NetworkInfo.isAvailable for the active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isAvailable();
            }
            return false;
        }
        return false;
    }

    public static boolean isValidCode(String input) {
        return TextCheckUtils.isValidHost(input);
    }

    /**
     * Copies literal text between marker matches and converts each escape at a match: when the
     * next character is 'u', four hex digits follow, otherwise two. For a match at index 0
     * followed by u0041, characters 2 to 5 parse as 0x41, 'A' is appended and the pointer moves to
     * 6. Malformed or truncated escapes throw NumberFormatException or
     * StringIndexOutOfBoundsException.
     */
    public static String unescapeUnicode(String raw) {
        String str = raw;
        StringBuffer buffer = new StringBuffer();
        buffer.ensureCapacity(raw.length());
        int pointer = 0;
        while (pointer < raw.length()) {
            int index = str.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{}), pointer);
            if (index == pointer) {
                if (str.charAt(index + 1) == 'u') {
                    int pointer2 = index + 6;
                    buffer.append((char) Integer.parseInt(str.substring(index + 2, pointer2), 16));
                    pointer = pointer2;
                } else {
                    int pointer3 = index + 3;
                    buffer.append((char) Integer.parseInt(str.substring(index + 1, pointer3), 16));
                    pointer = pointer3;
                }
            } else if (index == -1) {
                // No further marker, so the rest of the string is copied and the loop ends.
                buffer.append(str.substring(pointer));
                pointer = raw.length();
            } else {
                buffer.append(str.substring(pointer, index));
                pointer = index;
            }
        }
        return cleanText(buffer.toString());
    }
}
