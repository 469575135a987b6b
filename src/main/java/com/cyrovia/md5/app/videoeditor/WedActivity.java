/*
 * Extends NImg2VideoActivity so that the video it produces is combined with an audio track by
 * FFmpeg in onConverted. The track is looked up in the app's external music directory under the
 * intent's music name, and if that file exists its path is used directly. Otherwise prepareMusic
 * downloads each entry of musicSources on the io scheduler, zips the results and merges them into
 * musicFile. It then stores that path in audioPath on the main thread.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util2.FileUtils;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class WedActivity extends NImg2VideoActivity {

    public static final String TAG = StringDecoder.decode(new byte[]{},new byte[]{});
    public File musicFile;
    /**
     * Starts empty and is set empty again in one case, so prepareMusic may have no sources.
     * RxJava's zip over an empty list completes without emitting, and audioPath keeps its initial
     * value.
     */
    public String[] musicSources = {};

    public String musicName;

    private File prepareFile(String in)throws Exception {
        return copyToMusicDir(in);
    }



    private File mergeFiles(Object[] r) throws Exception{
        File[] fs =new File[r.length];

        for(int i = 0; i<r.length;i++) {
            File e = (File)r[i];
            fs[i] = e;
            // Each piece must exist and exceed 10 * 1024 = 10240 bytes, so a 10240-byte file
            // fails. Any failure aborts the merge through the zip's error path.
            if(!e.exists() || e.length()<=1024*10) {
                throw new Exception(StringDecoder.decode(new byte[]{},new byte[]{}));
            }
        }
        FileUtils.mergeFiles(fs,musicFile.getAbsolutePath());
        return musicFile;
    }

    public String audioPath = StringDecoder.decode(new byte[]{},new byte[]{});
    private void setAudioPath(File f)throws Exception {
        audioPath = f.getAbsolutePath();
    }
    @Override
    public void onConverted(String out, android.os.Bundle extras) {

        extras.putString(StringDecoder.decode(new byte[]{},new byte[]{}),out);
        extras.putString(StringDecoder.decode(new byte[]{},new byte[]{}), audioPath);
        String outPath = PathManager.newOutputPath();

        // Writes a fresh output that combines the converted video with audioPath. The new path and
        // FFmpeg's exit code are added to the same extras.
        int code = FFmpeg.execute(FfmpegCommands.buildSimpleVideoCommand(out, audioPath, outPath));
        extras.putString(StringDecoder.decode(new byte[]{},new byte[]{}),outPath);
        extras.putInt(StringDecoder.decode(new byte[]{},new byte[]{}), code);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicName = getIntent().getStringExtra(StringDecoder.decode(new byte[]{},new byte[]{}));
        musicFile = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC),musicName+StringDecoder.decode(new byte[]{},new byte[]{}));
        /*目标按存在，直接返回，否则该目录下没有，重新转换*/
        if(musicFile.exists()) {
            audioPath = musicFile.getAbsolutePath();
            return;
        }
        if(StringDecoder.decode(new byte[]{},new byte[]{}).equalsIgnoreCase(musicName)) {
            musicSources = new String[]{};
        }

        prepareMusic();
    }

    public final File copyToMusicDir(String in) throws Exception{
        File dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if(!dir.exists()) dir.mkdirs();
        String url = in;
        // The type passed to downloadFile is the tail of the source string from the last
        // occurrence of a decoded marker.
        String type = url.substring(url.lastIndexOf(StringDecoder.decode(new byte[]{},new byte[]{})));
        File f = FileUtils.downloadFile(in,dir.getAbsolutePath(),type);
        // A null download becomes an exception, which fails that source and so the whole zip,
        // reaching the logging error callback.
        if(f==null) throw new Exception(StringDecoder.decode(new byte[]{},new byte[]{}));
        return f;
    }

    public final void prepareMusic() {
        List<Observable<File>> list = new LinkedList<>();
        for(String in:musicSources) {
            Observable<File> observable = Observable.just(in).map((modelFileUrl) -> prepareFile(modelFileUrl)).subscribeOn(Schedulers.io());
            list.add(observable);
        }

        Observable.zip(list,(r)-> mergeFiles(r)).observeOn(AndroidSchedulers.mainThread())
                .subscribe(e-> setAudioPath(e), error->{
                    Log.e(TAG,StringDecoder.decode(new byte[]{},new byte[]{}));
                    error.printStackTrace();
                });
    }
}
