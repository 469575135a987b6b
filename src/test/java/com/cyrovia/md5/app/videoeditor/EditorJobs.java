package com.cyrovia.md5.app.videoeditor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.core.StringDecoder;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.cyrovia.md0.R;
import com.cyrovia.md5.TestMedia;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.observers.LambdaObserver;
import io.reactivex.plugins.RxJavaPlugins;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support for the editor jobs: real media made with ffmpeg, the argument arrays and exit codes
 * the runner (mobile-ffmpeg's FFmpeg) gets, and what the screen's own subscriber receives.
 */
final class EditorJobs {
    /** the hidden extra/bundle key, as the code writes it */
    static final String HIDDEN = StringDecoder.decode(new byte[]{}, new byte[]{});

    static final List<Object> received = new CopyOnWriteArrayList<>();
    static final List<Throwable> errors = new CopyOnWriteArrayList<>();
    static volatile boolean done;

    /** Records each command handed to FFmpeg and the exit code of the real run. */
    @Implements(FFmpeg.class)
    public static class ShadowFFmpeg {
        static final List<String[]> commands = new CopyOnWriteArrayList<>();
        static final List<Integer> codes = new CopyOnWriteArrayList<>();

        @Implementation
        protected static int execute(String[] arguments) {
            commands.add(arguments);
            int rc = reflector(Real.class).execute(arguments);
            codes.add(rc);
            return rc;
        }

        @ForType(FFmpeg.class)
        interface Real {
            @Static
            @Direct
            int execute(String[] arguments);
        }
    }

    static File video(File dir) throws Exception {
        return TestMedia.make(dir, "v.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64", "-f", "lavfi",
                "-i", "sine=duration=1", "-shortest", "-pix_fmt", "yuv420p");
    }

    static File audio(File dir, String name) throws Exception {
        return TestMedia.make(dir, name, "-f", "lavfi", "-i", "sine=duration=1");
    }

    /** Records what reaches the screens' own subscribers (BasePresenter observers and subscribe(lambda)). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void record() {
        received.clear();
        errors.clear();
        done = false;
        ShadowFFmpeg.commands.clear();
        ShadowFFmpeg.codes.clear();
        RxJavaPlugins.setOnObservableSubscribe((source, observer) ->
                observer instanceof LambdaObserver || observer instanceof app.presenter.BasePresenter
                        ? new Observer() {
                    public void onSubscribe(Disposable d) { observer.onSubscribe(d); }
                    public void onNext(Object t) { received.add(t); observer.onNext(t); }
                    public void onError(Throwable e) { errors.add(e); done = true; observer.onError(e); }
                    public void onComplete() { done = true; observer.onComplete(); }
                } : observer);
    }

    static <A extends Activity> A start(Class<A> screen, int hintId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(HIDDEN, new DemoInfo(hintId, hintId, true, false));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Answers the picker the screen opened (its request code) with the file. */
    static int answerPicker(Activity screen, File file) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return request.requestCode;
    }

    /** Clicks the start button and waits until the job's subscriber is done; the last command run. */
    static String[] runJob(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.handleBtn).performClick();
        await();
        List<String[]> commands = ShadowFFmpeg.commands;
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    static void await() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("job did not finish");
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String last(String[] command) {
        return command[command.length - 1];
    }

    private EditorJobs() {
    }
}
