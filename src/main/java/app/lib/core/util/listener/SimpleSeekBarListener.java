package app.lib.core.util.listener;

import android.widget.SeekBar;

/**
 * 只关心进度变化的 SeekBar 监听
 */
public abstract class SimpleSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
