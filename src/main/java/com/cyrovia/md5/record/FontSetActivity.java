/*
 * Edits a text style passed in through the intent and hands it back as the result when the user
 * leaves. onCreate runs loadStyle, which reads a StyleEntity or falls back to a default one, then
 * initViews and initListener, and finally bindStyleToViews, which pushes the loaded values into
 * the controls. Listeners update the preview text and either write straight into style (bold, line
 * and letter spacing) or into the fields fontSize and fontColor. onBackPressed copies the preview
 * text, colour and size into style and returns it with RESULT_OK. Because initListener runs before
 * bindStyleToViews, setting the controls can fire their listeners.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.util2.SimpleTextWatcher;
import app.lib.core.util.text.TextStyleApplier;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.cyrovia.md0.R;
import com.cyrovia.md5.adapter.GridColorAdapter;
import com.cyrovia.md5.app.videoeditor.BaseActivity;

import java.text.DecimalFormat;
import java.util.Arrays;

public class FontSetActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    public static final String STYLE_EXTRA_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});
    public EditText demoText;
    public String[] colors = {};
    /**
     * Size in pixels, because it is applied with COMPLEX_UNIT_PX. loadStyle replaces the default
     * of 20.
     */
    public int fontSize = 20;
    public String fontColor = StringDecoder.decode(new byte[]{}, new byte[]{});
    public StyleEntity style;
    public CheckBox boldCheckBox;
    public SeekBar letterSpaceSeekBar;
    public TextView letterSpaceValueText;
    public SeekBar lineSpaceSeekBar;
    public TextView lineSpaceValueText;
    public RecyclerView recyclerView;
    public EditText colorEditText;
    public GridColorAdapter colorAdapter;
    /**
     * The same Intent is reused as the result each time the user leaves.
     */
    public Intent resultIntent = new Intent();
    public String title = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Changes only the preview and fontSize, 2 px per click. The value reaches style only in
     * onBackPressed.
     */
    private void increaseFontSize(View v) {
        fontSize += 2;
        demoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    private void decreaseFontSize(View v) {
        fontSize -= 2;
        demoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Setting colorEditText fires its text watcher, which parses the same colour again if it
        // matches the pattern.
        fontColor = colors[position];
        demoText.setTextColor(Color.parseColor(fontColor));
        colorEditText.setText(fontColor);
        colorAdapter.setSelectedPosition(position);
    }

    /**
     * The bold flag is written into style at once, while size and colour wait for onBackPressed.
     */
    private void onBoldChanged(CompoundButton buttonView, boolean isChecked) {
        style.setBold(isChecked);
        Typeface typeface;
        if (isChecked) {
            typeface = Typeface.defaultFromStyle(Typeface.BOLD);
        } else {
            typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        }
        demoText.setTypeface(typeface);
    }

    public final void loadStyle() {
        // If the extra is missing, style becomes a new StyleEntity, so style is non-null from here
        // on, which the listeners rely on.
        style = (StyleEntity) getIntent().getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (style == null) {
            style = new StyleEntity();
        }
        fontSize = style.getFontSize();
        fontColor = style.getFontColor();
        // An empty stored title keeps the default title.
        if (!TextUtils.isEmpty(style.getTitle()))
            title = style.getTitle();
    }

    public final void bindStyleToViews() {
        TextStyleApplier.apply(demoText, style); // 把 style 的字体样式应用到文本框
        boldCheckBox.setChecked(style.isBold());
        colorEditText.setText(style.getFontColor());
        float lineSpace = style.getLineSpace();
        // The line spacing multiplier is stored on the seek bar as value×30, for example 1.5 → 45.
        // The int cast truncates, so 1.01 becomes 30 and reads back as 1.0.
        lineSpaceSeekBar.setProgress((int) (lineSpace * 30));
        //  设置行间距值文本
        DecimalFormat f = new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
        lineSpaceValueText.setText("" + f.format(lineSpace));
        //  设置字间距值文本
        float letterSpace = style.getLetterSpace();
        letterSpaceValueText.setText("" + new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{})).format(letterSpace));
        // Letter spacing maps to progress as value×100, for example 0.05 → 5. Because the listener
        // is already installed, this call triggers onProgressChanged, which writes the same
        // rounded value back into style and the preview.
        letterSpaceSeekBar.setProgress((int) (letterSpace * 100));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_set);
        // loadStyle must run before bindStyleToViews and the listeners, because both use style.
        loadStyle();
        initViews();
        initListener();
        bindStyleToViews();
    }

    public final void initViews() {
        setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        colorEditText = findViewById(R.id.colorEt);
        boldCheckBox = findViewById(R.id.checkbox);
        demoText = findViewById(R.id.demoTv);
        letterSpaceSeekBar = findViewById(R.id.fontSeekBar); // 设置字间距的滑块
        lineSpaceSeekBar = findViewById(R.id.lineSeekBar); // 调整行间距的滑块
        lineSpaceValueText = findViewById(R.id.lineSpaceValueTv); // 显示行间距数值
        letterSpaceValueText = findViewById(R.id.fontSpaceValueTv); // 显示字间距数值

        recyclerView = findViewById(R.id.recyclerView);
        // A six-column grid of colour swatches.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 6));
        colorAdapter = new GridColorAdapter(R.layout.item_grid_color, Arrays.asList(colors));
        colorAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(colorAdapter); // 设置颜色选择布局
    }

    public final void initListener() {
        findViewById(R.id.addSizeBtn).setOnClickListener((v)->{
            increaseFontSize(v);
        });
        findViewById(R.id.reduceSizeBtn).setOnClickListener((v)->{
            decreaseFontSize(v);
        });
        boldCheckBox.setOnCheckedChangeListener((buttonView, isChecked)->{
            onBoldChanged(buttonView, isChecked);
        });
        colorEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String colorStr = s.toString().trim();
                // Only text that matches the decoded pattern is applied. Non-matching input leaves
                // fontColor and the preview unchanged.
                if (colorStr.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    demoText.setTextColor(Color.parseColor(colorStr));
                    fontColor = colorStr;
                }
            }
        });
        lineSpaceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applied only when the drag ends, for example progress 45 → 1.5. setLineSpacing
                // keeps the current extra spacing and replaces only the multiplier.
                float lineSpace = seekBar.getProgress() * 1f / 30;
                DecimalFormat f = new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
                lineSpaceValueText.setText(f.format(lineSpace));
                demoText.setLineSpacing(demoText.getLineSpacingExtra(), lineSpace);
                style.setLineSpace(lineSpace);
            }
        });
        letterSpaceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applied live while dragging, for example progress 12 → 0.12 em.
                float letterSpace = progress * 1f / 100;
                letterSpaceValueText.setText(""+new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{})).format(letterSpace));
                demoText.setLetterSpacing(letterSpace);
                style.setLetterSpace(letterSpace);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so the edited style is returned there
        // too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The title is taken from whatever the user typed into the preview field, trimmed.
        title = demoText.getText().toString().trim();
        style.setTitle(title);
        style.setFontColor(fontColor);
        style.setFontSize(fontSize);
        resultIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), style);
        // -1 is the value of RESULT_OK. The caller reads the style from the extra put just above.
        setResult(-1, resultIntent); // 设置后就退回去了
        super.onBackPressed();
    }
}
