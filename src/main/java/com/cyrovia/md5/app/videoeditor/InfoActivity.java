package com.cyrovia.md5.app.videoeditor;

import a.b.a.c_2;
import a.b.a.f_2;
import a.b.a.k;
import app.core.StringDecoder;
import app.util2.FileUtils;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.cyrovia.md0.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class InfoActivity extends BaseActivity {
    public static final String tag=StringDecoder.decode(new byte[]{},new byte[]{});

    public final void showVideoInfo(k stream) {
        ((TextView) findViewById(R.id.resolutionTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + stream.k() + StringDecoder.decode(new byte[]{},new byte[]{}) + stream.e());
        ((TextView) findViewById(R.id.frameTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + stream.g().replace(StringDecoder.decode(new byte[]{},new byte[]{}), "") + StringDecoder.decode(new byte[]{},new byte[]{}));
        ((TextView) findViewById(R.id.bitrateTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{})+Long.valueOf(stream.b()) / 1000 + StringDecoder.decode(new byte[]{},new byte[]{}));
        ((TextView) findViewById(R.id.vCodeTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + stream.d());
    }

    public final void showAudioInfo(k stream) {
        ((TextView) findViewById(R.id.sampleTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + ((long) Long.valueOf(stream.h()) / 1000) + StringDecoder.decode(new byte[]{},new byte[]{}));
        TextView aCodeTV = findViewById(R.id.aCodeTv);
        String acode = stream.c();
        if (StringDecoder.decode(new byte[]{},new byte[]{}).equalsIgnoreCase(acode)) {
            acode = StringDecoder.decode(new byte[]{},new byte[]{});
        } else if (StringDecoder.decode(new byte[]{},new byte[]{}).equalsIgnoreCase(acode)) {
            acode = StringDecoder.decode(new byte[]{},new byte[]{});
        }
        aCodeTV.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + stream.d() + StringDecoder.decode(new byte[]{},new byte[]{}) + acode);

        ((TextView) findViewById(R.id.abitrateTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + Long.valueOf(stream.b()) / 1000 + StringDecoder.decode(new byte[]{},new byte[]{}));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        String mediaPath=getIntent().getStringExtra(StringDecoder.decode(new byte[]{},new byte[]{}));

        if(TextUtils.isEmpty(mediaPath)|| !(new File(mediaPath)).exists()){
            finish();
            return;
        }

        f_2 info = c_2.b(mediaPath);
        File mFile = new File(mediaPath);
        ((TextView) findViewById(R.id.fileTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + mediaPath);
        ((TextView) findViewById(R.id.sizeTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + FileUtils.formatFileSize(mFile.length()));
        ((TextView) findViewById(R.id.nameTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + mFile.getName());

        if(info!=null) {
            TextView durationTv = findViewById(R.id.durationTv);
            DecimalFormat df = new DecimalFormat(StringDecoder.decode(new byte[]{},new byte[]{}));
            String duration=df.format(Float.valueOf(info.b()));
            durationTv.setText(StringDecoder.decode(new byte[]{},new byte[]{})  + duration +
                    StringDecoder.decode(new byte[]{},new byte[]{}));

            List<k> streamList = info.d();
            if (streamList == null) return;
            for (k stream : streamList) {
                if (StringDecoder.decode(new byte[]{},new byte[]{}).equalsIgnoreCase(stream.j())) {
                    showVideoInfo(stream);
                } else if (StringDecoder.decode(new byte[]{},new byte[]{}).equalsIgnoreCase(stream.j())) {
                    showAudioInfo(stream);
                }
            }
        }
    }
}
