/*
 * Lets the user place a preview view at the left, center or right, with a margin for the two side
 * placements, and stores both as ints in a private SharedPreferences file. onCreate reads the
 * stored placement and margin, installs a radio-group listener that rewrites the preview's
 * ConstraintLayout anchors and stages the placement, then checks the saved button so that listener
 * lays out the preview once. A text watcher parses the margin field, stages the value and
 * reapplies it to the preview. Staged values reach storage only when the done menu item is chosen.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.util.ToastUtils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.BaseActivity;

public class StyleActivity extends BaseActivity {
    /**
     * Read from prefs in onCreate. Only LEFT, CENTER and RIGHT check a radio button. Any other
     * stored value leaves the group unchecked and the preview at its layout-file anchors.
     */
    public int gravity= Gravity.CENTER;
    /**
     * Shared by the radio listener and the text watcher. The watcher overwrites it after each
     * valid entry, so switching sides carries over the last value typed.
     */
    public int margin=20;
    public TextView previewView;
    public TextView hintView;
    public EditText valueEdit;
    /**
     * One editor is taken in onCreate, and both listeners stage into it. Only the done item
     * commits it, so leaving by back or the home arrow drops the staged changes.
     */
    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences prefs;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style);
        setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));

        prefs = getSharedPreferences(StringDecoder.decode(new byte[]{},
                new byte[]{}), MODE_PRIVATE);
        prefsEditor = prefs.edit();
        gravity = prefs.getInt(StringDecoder.decode(new byte[]{},
                new byte[]{}), Gravity.CENTER);
        margin = prefs.getInt(StringDecoder.decode(new byte[]{},
                new byte[]{}), 20);

        previewView = findViewById(R.id.rsBtn);
        hintView = findViewById(R.id.hintTv);
        valueEdit = findViewById(R.id.valueEt);
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // Each branch stages the gravity, shows or hides the margin field and re-anchors the
        // preview. A side placement unsets the opposite anchor so the view hugs one edge.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            ConstraintLayout.LayoutParams params= (ConstraintLayout.LayoutParams) previewView.getLayoutParams();
            if (checkedId == R.id.leftRb) {
                prefsEditor.putInt(StringDecoder.decode(new byte[]{},
                        new byte[]{}), Gravity.LEFT);
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(StringDecoder.decode(new byte[]{},
                        new byte[]{}));
                valueEdit.setVisibility(View.VISIBLE);
                valueEdit.setText(""+margin);
                params.leftMargin=margin;
                params.rightToRight= ConstraintLayout.LayoutParams.UNSET;
                params.leftToLeft= ConstraintLayout.LayoutParams.PARENT_ID;
            } else if (checkedId == R.id.midRb) {
                prefsEditor.putInt(StringDecoder.decode(new byte[]{},
                        new byte[]{}), Gravity.CENTER);
                hintView.setVisibility(View.GONE);
                valueEdit.setVisibility(View.GONE);
                // Both margins are cleared so a margin left over from an earlier side placement
                // does not offset the centered preview.
                params.leftMargin=params.rightMargin=0;
                params.leftToLeft= ConstraintLayout.LayoutParams.PARENT_ID;
                params.rightToRight= ConstraintLayout.LayoutParams.PARENT_ID;
            } else if (checkedId == R.id.rightRb) {
                prefsEditor.putInt(StringDecoder.decode(new byte[]{},
                        new byte[]{}), Gravity.RIGHT);
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(StringDecoder.decode(new byte[]{},
                        new byte[]{}));
                valueEdit.setVisibility(View.VISIBLE);
                valueEdit.setText(""+margin);
                params.rightMargin=margin;
                params.leftToLeft= ConstraintLayout.LayoutParams.UNSET;
                params.rightToRight= ConstraintLayout.LayoutParams.PARENT_ID;
            }
            // The edited params are set back on the view so it is laid out again with the new
            // anchors.
            previewView.setLayoutParams(params);
        });
        // Checking the stored button fires the listener, so the preview starts in the saved
        // placement. This also re-stages the same gravity value.
        switch (gravity){
            case Gravity.LEFT:
                radioGroup.check(R.id.leftRb);
                break;
            case Gravity.CENTER:
                radioGroup.check(R.id.midRb);
                break;
            case Gravity.RIGHT:
                radioGroup.check(R.id.rightRb);
                break;
        }
        // The watcher is attached after the initial check, so the setText done by that check does
        // not pass through it.
        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed text must match a decoded pattern before Integer.valueOf parses it.
                // Otherwise a toast is shown, and the margin, prefs and layout stay unchanged.
                if(s.toString().trim().matches(StringDecoder.decode(new byte[]{},
                        new byte[]{}))){
                    margin=Integer.valueOf(s.toString().trim());
                    prefsEditor.putInt(StringDecoder.decode(new byte[]{},
                            new byte[]{}), margin);
                    ConstraintLayout.LayoutParams params=
                            (ConstraintLayout.LayoutParams) previewView.getLayoutParams();
                    // Any selection other than right, center included, applies the value as a left
                    // margin anchored to the left edge. The field is hidden while center is
                    // checked.
                    if(radioGroup.getCheckedRadioButtonId()==R.id.rightRb) {
                        params.rightMargin = margin;
                        params.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
                        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                    }else{
                        params.leftMargin = margin;
                        params.rightToRight = ConstraintLayout.LayoutParams.UNSET;
                        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    }
                    previewView.setLayoutParams(params);
                }else{
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{},
                            new byte[]{}));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            // commit writes the staged placement and margin synchronously before the activity
            // finishes. The method then still returns through super.
            prefsEditor.commit();
            finish();
        }else if(item.getItemId()== android.R.id.home){
            // The home arrow goes through onBackPressed, so it leaves without committing, the same
            // as the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
