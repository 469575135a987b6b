/*
 * Adapts an activity call to an RxJava map step. apply casts the item to a Bundle, passes it with
 * the captured string to splitVideoUnchecked, and returns the same Bundle downstream.
 */
package app.videoeditor.ui;

import android.os.Bundle;

import io.reactivex.functions.Function;

import com.cyrovia.md5.app.videoeditor.AvSplitActivity;

public final class SplitCompleteMapper implements Function<Object, Bundle> {
    public final AvSplitActivity arg$1;
    public final String arg$2;

    public SplitCompleteMapper(AvSplitActivity activity, String str) {
        this.arg$1 = activity;
        this.arg$2 = str;
    }

    @Override
    public final Bundle apply(Object obj) {
        AvSplitActivity activity = this.arg$1;
        String str = this.arg$2;
        // A non-Bundle item throws ClassCastException, which RxJava delivers downstream as an
        // error.
        Bundle bundle = (Bundle) obj;
        activity.splitVideoUnchecked(str, bundle);
        return bundle;
    }
}
