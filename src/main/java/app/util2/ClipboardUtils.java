/*
 * Reads the current clipboard text as a plain string.
 */
package app.util2;

import android.content.ClipboardManager;
import android.text.TextUtils;

import app.core.StringDecoder;

import com.cyrovia.md5.APP;

public class ClipboardUtils {
    /**
     * Returns the first item's text, or "" when there is no manager, no clip, no items, or the
     * item carries no text.
     */
    public static String getClipboardText() {
        ClipboardManager clipBoard = (ClipboardManager) APP.context.getSystemService(StringDecoder.decode(new byte[0], new byte[0]));
        if (clipBoard != null && clipBoard.hasPrimaryClip() && clipBoard.getPrimaryClip().getItemCount() > 0) {
            CharSequence text = clipBoard.getPrimaryClip().getItemAt(0).getText();
            String content = text == null ? "" : text.toString();
            if (!TextUtils.isEmpty(content)) {
                return content;
            }
        }
        return "";
    }
}
