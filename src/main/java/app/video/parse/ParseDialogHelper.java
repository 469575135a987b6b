/*
 * Opens the parse dialogs for a piece of content and finds the prefix and suffix that a list of
 * ranked titles share. showParse checks the mode and then the content against decoded patterns. It
 * either shows a ParseVideoFragment directly or first shows a Conv2PcUrlFrag, whose listener later
 * opens the ParseVideoFragment with the converted URL. extractCommonAffixes first returns affixes
 * saved under keys built from the last stored video URL; otherwise it computes them from the entry
 * titles and saves them under the same keys.
 */
package app.video.parse;

import app.core.StringDecoder;
import app.util2.AppUtils;
import app.util2.Constants;
import app.parse.model.RankedEntry;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md5.fragment.Conv2PcUrlFrag;
import com.cyrovia.md5.fragment.ParseVideoFragment;

import java.util.List;

public class ParseDialogHelper  {
    public final static String TAG= StringDecoder.decode(new byte[]{},new byte[]{});

    public ParseDialogHelper() {
    }
    public void showDefaultParse(String content, @NonNull FragmentManager fm) {
        // The mode passed on is Constants.emptyText, so showParse tests that value against its
        // first pattern.
        showParse(content, Constants.emptyText, fm);
    }
    public void showParse(String content, String mode, @NonNull FragmentManager fm) {
        // The mode test runs before the content test, so a matching mode skips the URL conversion
        // even when the content would match too; mode must not be null because matches is called
        // on it.
        if (mode.matches(StringDecoder.decode(new byte[]{}
                ,new byte[]{})))
            showParseVideo(content, mode, fm);
        else if (content.matches(StringDecoder.decode(new byte[]{},new byte[]{}))) {
            Conv2PcUrlFrag frag = Conv2PcUrlFrag.newInstance(content);
            // The listener keeps the original mode and passes the converted URL on as the new
            // content through showParseDialog.
            frag.setListener(
                targetUrl -> showParseDialog(mode, fm, targetUrl));
            frag.show(fm, StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else
            showParseVideo(content, mode, fm);
    }

    public final void showParseVideo(String content, String mode, @NonNull FragmentManager fm) {
        ParseVideoFragment fragment = ParseVideoFragment.newInstance(content,
                mode);
        fragment.show(fm, StringDecoder.decode(new byte[]{},
                new byte[]{}));
    }

    /**
     * Returns a two-slot array, with the prefix at index 0 and the suffix at index 1; a slot stays
     * null when nothing is stored or found.
     */
    public String[] extractCommonAffixes(List<RankedEntry> data) {
        String[] results = new String[2] ;
        // The truncated last video URL is the base of both cache keys, so any saved affixes belong
        // to that URL only.
        String lastVideoUrl = AppUtils.truncateLongText((String) SPUtil.get(
                StringDecoder.decode(new byte[]{},new byte[]{})

        , ""));
        String lastParsedSuffix = (String) SPUtil.get(lastVideoUrl + StringDecoder.decode(new byte[]{},new byte[]{}), "");
        String lastParsedPrefix = (String) SPUtil.get(lastVideoUrl +
                StringDecoder.decode(new byte[]{},new byte[]{}), "");
        // A stored value in either slot ends the method, and both stored strings are returned even
        // if one of them is empty.
        if (!TextUtils.isEmpty(lastParsedSuffix) || !TextUtils.isEmpty(lastParsedPrefix)){
            results[0] = lastParsedPrefix ;
            results[1] = lastParsedSuffix ;
        } else {
            // Lists of six or fewer entries are not scanned, so both slots come back null.
            if (data.size() > 6){
                String v1 = data.get(0).getTitle();
                if (!TextUtils.isEmpty(v1)){
                    String out_affix = "";
                    boolean all = true ;
                    // Tails grow from the last two characters up to substring(3); each tail found
                    // in every checked title (at most the first 200) replaces out_affix. Example:
                    // with "Show 01 - Site", every tail up to " - Site" is found in "Show 02 -
                    // Site", "1 - Site" is not, so "- Site" is kept. Containment is tested, not
                    // endsWith.
                    for (int i = v1.length() - 2 ; i > 2 ; i -- ){
                        String tailString = v1.substring(i);
                        all = true ;
                        for (int j = 0 ; j < data.size() && j < 200  ; j ++) {
                            RankedEntry entry = data.get(j);
                            if (!entry.getTitle().contains(tailString)) {
                                all = false;
                                break;
                            }
                        }
                        if (all) {
                            out_affix = tailString.trim() ;
                        } else {
                            // The first failing tail ends the loop and saves the affix; if no tail
                            // ever fails, nothing is saved and results[1] stays null.
                            if (out_affix.matches(StringDecoder.decode(new byte[]{},new byte[]{}))
                                    && out_affix.length() > 0)
                                out_affix = out_affix.substring(1) ;
                            results[1] = out_affix ;
                            SPUtil.put(lastVideoUrl + StringDecoder.decode(new byte[]{},new byte[]{}), out_affix);
                            break;
                        }
                    }

                    String out_prefix = "";
                    // Heads grow one character at a time from the start of the first title, using
                    // the same containment test over at most 200 titles.
                    for (int i = 1 ; i < v1.length() ; i ++ ){
                        String headString = v1.substring(0, i);
                        all = true ;
                        for (int j = 0 ; j < data.size() && j < 200 ; j ++){
                            RankedEntry entry = data.get(j);
                            if (!entry.getTitle().contains(headString)){
                                all = false ;
                                break;
                            }
                        }
                        if (all){
                            out_prefix = headString.trim() ;
                        } else {
                            if (out_prefix.matches(StringDecoder.decode(new byte[]{},new byte[]{})) && out_prefix.length() > 0)
                                out_prefix = out_prefix.substring(0, out_prefix.length() - 1) ;
                            // Only a failing head stores and returns the prefix; if every head
                            // passes, the method falls through with results[0] null.
                            results[0] = out_prefix ;
                            SPUtil.put(lastVideoUrl + StringDecoder.decode(new byte[]{},
                                    new byte[]{})
                                    , out_prefix) ;
                            return results ;
                        }
                    }

                }
            }
        }

        return results ;
    }

    /**
     * Passes the converted URL as the content of a new ParseVideoFragment.
     */
    private void showParseDialog(String mode, FragmentManager fm, String targetUrl) {
        showParseVideo(targetUrl, mode, fm);
    }
}
