package app.screen;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;

/** OK button of the sweep-light settings dialog: stores the dialog's values (SweepAnimator.saveSettings). */
public class SettingsSaveListener implements DialogInterface.OnClickListener {
    public RadioGroup positionGroup;
    public SharedPreferences preferences;
    public EditText speedEt;
    public EditText intervalEt;
    public EditText heightEt;
    public RadioGroup colorGroup;
    public EditText alphaEt;

    public SettingsSaveListener(RadioGroup positionGroup, SharedPreferences preferences, EditText speedEt, EditText intervalEt,
                                EditText heightEt, RadioGroup colorGroup, EditText alphaEt) {
        this.positionGroup = positionGroup;
        this.preferences = preferences;
        this.speedEt = speedEt;
        this.intervalEt = intervalEt;
        this.heightEt = heightEt;
        this.colorGroup = colorGroup;
        this.alphaEt = alphaEt;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SweepAnimator.saveSettings(positionGroup, preferences, speedEt, intervalEt, heightEt, colorGroup, alphaEt, dialog, which);
    }
}
