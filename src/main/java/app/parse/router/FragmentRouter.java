/*
 * Picks a dialog fragment for a shared URL by testing it against decoded markers in a fixed order.
 * It returns null when nothing matches, so callers must check the result.
 */
package app.parse.router;

import app.core.StringDecoder;

import androidx.fragment.app.DialogFragment;

import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md5.app.parse.shortvideo.plat.DyFragment;
import com.cyrovia.md5.app.parse.shortvideo.plat.HuoShanFragment;
import com.cyrovia.md5.app.parse.shortvideo.plat.KsFragment;
import com.cyrovia.md5.app.parse.shortvideo.plat.SaveFromFrag;
import com.cyrovia.md5.app.parse.shortvideo.plat.TikFrag;
import com.cyrovia.md5.app.parse.shortvideo.plat.TikFragment;
import com.cyrovia.md5.app.parse.shortvideo.plat.XgFragment;

public class FragmentRouter {

    public static DialogFragment createFragmentForUrl(String url) {
        DialogFragment fragment = null;
        // The first matching test wins, so a URL containing several markers goes to the earliest
        // branch; a null url throws.
        if (url.contains(StringDecoder.decrypt(new byte[]{}, new byte[]{})))
            fragment = HuoShanFragment.newInstance(url);
        else if (url.contains(StringDecoder.decrypt(new byte[]{}, new byte[]{})))
            fragment = DyFragment.newInstance(url);
        else if (url.contains(StringDecoder.decrypt(new byte[]{}, new byte[]{})) || url.contains(StringDecoder.decrypt(new byte[]{}, new byte[]{})))
            fragment = KsFragment.newInstance(url);
        else if (url.contains(StringDecoder.decrypt(new byte[]{}, new byte[]{})))
            fragment = XgFragment.newInstance(url);
        else if (url.contains(StringDecoder.decrypt(new byte[]{}, new byte[]{}))) {
            // A stored boolean preference, false by default, chooses between TikFragment and
            // TikFrag for the same URL.
            fragment = (Boolean) SPUtil.get(StringDecoder.decrypt(new byte[]{}, new byte[]{}), Boolean.FALSE) ? TikFragment.newInstance(url) : TikFrag.newInstance(url);
        }
        else if (url.matches(StringDecoder.decrypt(new byte[]{}, new byte[]{})) || url.matches(StringDecoder.decrypt(new byte[]{}, new byte[]{})))
            fragment = SaveFromFrag.newInstance(url);
        return fragment;
    }

}
