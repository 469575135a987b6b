/*
 * Stateless RxJava mapper, shared through INSTANCE, that casts each item to RecordInfo, passes it
 * to EncryptListActivity.restoreFileName and returns the same object.
 */
package app.encrypt;

import app.history.model.RecordInfo;

import io.reactivex.functions.Function;

import com.cyrovia.md5.app.EncryptListActivity;

public final class EncryptListFunction implements Function{
    public static final EncryptListFunction INSTANCE = new EncryptListFunction();

    @Override
    public final Object apply(Object obj) throws Exception {
        RecordInfo info = (RecordInfo) obj;
        EncryptListActivity.restoreFileName(info);
        return info;
    }
}
