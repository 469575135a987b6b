/*
 * Shows a vertical list of video and audio editing tools built from the demoInfos array and sends
 * each tap to the activity that performs that tool. onCreate inflates a layout whose id comes from
 * AliNative and binds the array through EditorMainAdapter. It wires two entry points. A list tap
 * goes to onItemClick, which picks a target class from the entry's mHintId and attaches the
 * DemoInfo. The floating button goes through onFabClick and selectVideo to a media picker, and the
 * picked path comes back in onActivityResult and opens InfoActivity. Both flows launch through
 * IntentUtils with the tapped view, and the picker flow depends on request code 101.
 */
package com.cyrovia.md5.app.videoeditor;

import app.core.StringDecoder;
import app.util.IntentUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.cyrovia.md0.R;
import com.cyrovia.md5.adapter.EditorMainAdapter;
import com.cyrovia.md5.app.home.HomeActivity;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.cyrovia.md5.model.AliNative;
import com.cyrovia.md5.record.EnterRecordActivity;
import com.cyrovia.md5.util.LinearItemDecoration;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

public class EditorEnterActivity extends AppCompatActivity {

    /**
     * Entries appear in the list in array order, and a list position is used directly as an index
     * here, so inserting or reordering entries changes which tool each row opens. Each entry takes
     * two string resource ids and two booleans. onItemClick switches on mHintId, so an entry with
     * no matching case falls to default. For example, the entry built from R.string.resize twice
     * has no case and opens VideoEditorFrameActivity.
     */
    public DemoInfo demoInfos[] = {
            new DemoInfo(R.string.delogo,               R.string.delogo,                true,  false),
            new DemoInfo(R.string.del_frame,            R.string.del_frame,             true,  false),
            new DemoInfo(R.string.video_rotate,         R.string.video_rotate,          true,  false),
            new DemoInfo(R.string.video_real_rotate,    R.string.video_real_rotate,     true,  false),
            new DemoInfo(R.string.editor_saoguang,      R.string.editor_saoguang,        true,  false),
            new DemoInfo(R.string.video2gif,        R.string.video2gif,                   false,  false),
            new DemoInfo(R.string.video2gif_old,R.string.video2gif_old,             false,  false),
            new DemoInfo(R.string.auto_split,           R.string.auto_split,            false,  false),
            new DemoInfo(R.string.same_split,           R.string.same_split,            false,  false),
            new DemoInfo(R.string.random_merge,         R.string.random_merge,          false,  false),
            new DemoInfo(R.string.one_color,            R.string.one_color,             false,  false),
            new DemoInfo(R.string.adjust_frame_rate,    R.string.adjust_frame_rate,     true,  false),
            new DemoInfo(R.string.restore_video,        R.string.restore_video,         true,  false),
            new DemoInfo(R.string.video_denoise,           R.string.video_denoise,            true,  false),
            new DemoInfo(R.string.demo_id_videoreverse,          R.string.demo_more_videoreverse,           true,  false),
            new DemoInfo(R.string.modify_cover,              R.string.modify_cover,            true,  false),
            new DemoInfo(R.string.some_img2video,              R.string.some_img2video,            true,  false),
            new DemoInfo(R.string.demo_id_saturation,           R.string.demo_id_saturation,            false,  false),
            new DemoInfo(R.string.demo_id_avmerge,              R.string.demo_id_avmerge,            true,  false),
            new DemoInfo(R.string.demo_id_cutaudio,              R.string.demo_id_cutaudio,            false,  true),

            new DemoInfo(R.string.demo_id_cutvideo,              R.string.demo_id_cutvideo,            true,  false),
            new DemoInfo(R.string.demo_id_cutvideo_area,              R.string.demo_id_cutvideo_area,            true,  false),
            new DemoInfo(R.string.demo_id_avsplit,              R.string.demo_id_avsplit,            true,  false),
            new DemoInfo(R.string.demo_id_concatvideo,              R.string.demo_id_concatvideo,            true,  false),
            new DemoInfo(R.string.resize,              R.string.resize,            true,  false),
            new DemoInfo(R.string.maoboli,              R.string.maoboli,            true,  false),
            new DemoInfo(R.string.saturation,              R.string.saturation,            true,  false),
            new DemoInfo(R.string.brightness,              R.string.brightness,            true,  false),
            new DemoInfo(R.string.contrast,              R.string.contrast,            true,  false),
            new DemoInfo(R.string.insight,              R.string.insight,            true,  false),
            new DemoInfo(R.string.demo_id_videocompress,              R.string.demo_id_videocompress,            true,  false),
            new DemoInfo(R.string.demo_id_videowatermark,              R.string.demo_id_videowatermark,            true,  false),
            new DemoInfo(R.string.videorotatev,              R.string.videorotatev,            true,  false),
            new DemoInfo(R.string.videorotateh,              R.string.videorotateh,            true,  false),
            new DemoInfo(R.string.demo_id_videoadjustspeed,              R.string.demo_more_videoadjustspeed,            true,  false),
            new DemoInfo(R.string.videomirrorh,              R.string.demo_more_videomirrorh,            true,  false),
            new DemoInfo(R.string.videomirrorv,              R.string.demo_more_videomirrorv,            true,  false),
            new DemoInfo(R.string.ts2mp4,              R.string.ts2mp4,            true,  false),
            new DemoInfo(R.string.mp4Tots,              R.string.mp4Tots,            true,  false),
            new DemoInfo(R.string.mp3Toaac,              R.string.mp3Toaac,            false,  true),
    };

    /**
     * Only forwards to selectVideo, which starts the media picker with request code 101.
     */
    private void onFabClick(View view){
        selectVideo(view);
    }

    /**
     * The tapped position indexes demoInfos directly. The switch on mHintId chooses the target
     * class and sometimes adds one string extra. The navigation check below may then stop the
     * launch; otherwise the DemoInfo itself is attached under a decoded key before starting. Every
     * branch of the switch, default included, calls setClass, so the ReplaceAudioActivity given to
     * the constructor is always replaced.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position){
        Intent intent = new Intent(EditorEnterActivity.this, ReplaceAudioActivity.class);
        DemoInfo info = demoInfos[position];
        // Case order does not matter in a Java switch even though default sits in the middle: ids
        // listed after it still match their own case, and default only catches ids with no case at
        // all.
        switch (info.mHintId){
            case R.string.demo_id_videocompress:{
                intent.setClass(EditorEnterActivity.this, CompressActivity.class);
                break;
            }
            case R.string.demo_id_videoadjustspeed:{
                intent.setClass(EditorEnterActivity.this, AdjustSpeedActivity.class);
                break;
            }
            // The four mirror and rotate cases all open RotateActivity and differ only in the
            // decoded key and value pair they put on the intent.
            case R.string.videomirrorh:{
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.setClass(EditorEnterActivity.this, RotateActivity.class);
                break;
            }
            case R.string.videomirrorv:{
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.setClass(EditorEnterActivity.this, RotateActivity.class);
                break;
            }
            case R.string.videorotateh:{
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.setClass(EditorEnterActivity.this, RotateActivity.class);
                break;
            }
            case R.string.videorotatev:{
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.setClass(EditorEnterActivity.this, RotateActivity.class);
                break;
            }
            case R.string.demo_id_videowatermark:{
                intent.setClass(EditorEnterActivity.this, Watermarkctivity.class);
                break;
            }
            // The conversion cases pass the tool's display string as an extra under a decoded key.
            // It is read from resources at tap time, so it follows the current locale.
            case R.string.mp4Tots:{
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), getResources().getString(R.string.mp4Tots));
                intent.setClass(EditorEnterActivity.this, Mp4ToTsActivity.class);
                break;
            }
            case R.string.ts2mp4:{
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), getResources().getString(R.string.ts2mp4));
                intent.setClass(EditorEnterActivity.this, Ts2Mp4Activity.class);
                break;
            }
            case R.string.mp3Toaac:{
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), getResources().getString(R.string.mp3Toaac));
                intent.setClass(EditorEnterActivity.this, Mp3ToAacActivity.class);
                break;
            }
            case R.string.aacToMp3:{
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), getResources().getString(R.string.aacToMp3));
                intent.setClass(EditorEnterActivity.this, AacToMp3Activity.class);
                break;
            }
            case R.string.modify_cover:{
                intent.setClass(EditorEnterActivity.this, ModifyCoverActivity.class);
                break;
            }
            case R.string.video_denoise:{
                intent.setClass(EditorEnterActivity.this, DenoiseActivity.class);
                break;
            }
            case R.string.video2gif:{
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), getResources().getString(R.string.video2gif));
                intent.setClass(EditorEnterActivity.this, Mp4ToGifActivity.class);
                break;
            }
            case R.string.editor_saoguang:{
                intent.setClass(EditorEnterActivity.this,EnterRecordActivity.class);
                break;
            }
            case R.string.video2gif_old:{
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), getResources().getString(R.string.video2gif_old));
                intent.setClass(EditorEnterActivity.this, ToGifOldActivity.class);
                break;
            }

            // These ids are stacked on default and open VideoEditorFrameActivity with no extra.
            // same_split and one_color below also reach the same class through their own cases.
            case R.string.delogo:
            case R.string.del_frame:
            case R.string.video_rotate:
            case R.string.video_real_rotate:
            case R.string.auto_split:
            default: {
                intent.setClass(EditorEnterActivity.this, VideoEditorFrameActivity.class);
                break;
            }
            case R.string.same_split: {
                intent.setClass(EditorEnterActivity.this, VideoEditorFrameActivity.class);
                break;
            }
            case R.string.random_merge: {
                intent.setClass(EditorEnterActivity.this, RandomConnactActivity2.class);
                break;
            }
            case R.string.one_color: {
                intent.setClass(EditorEnterActivity.this, VideoEditorFrameActivity.class);
                break;
            }
            case R.string.adjust_frame_rate: {
                intent.setClass(EditorEnterActivity.this, AdjustParamActivity.class);
                break;
            }
            case R.string.video2webp:{
               intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), getResources().getString(R.string.video2webp));
                intent.setClass(EditorEnterActivity.this, Mp4ToWebpActivity.class);
                break;
            }

            case R.string.restore_video:{
                intent.setClass(EditorEnterActivity.this, RestoreActivity.class);
                break;
            }
            case R.string.some_img2video:{
                intent.setClass(EditorEnterActivity.this, NImg2VideoActivity.class);
                break;
            }
            case R.string.demo_id_avsplit: {
                intent.setClass(EditorEnterActivity.this, AvSplitActivity.class);
                break;
            }
            // Audio cutting and video cutting share CutVideoActivity; on the intent they differ
            // only by the DemoInfo attached at the end.
            case R.string.demo_id_cutaudio:
            case R.string.demo_id_cutvideo: {
                intent.setClass(EditorEnterActivity.this, CutVideoActivity.class);
                break;
            }
            case R.string.demo_id_cutvideo_area: {
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), getResources().getString(R.string.demo_id_cutvideo_area));
                intent.setClass(EditorEnterActivity.this, CutFrameActivity.class);
                break;
            }
            case R.string.demo_id_avmerge: {
                intent.setClass(EditorEnterActivity.this, ReplaceAudioActivity.class);
                break;
            }
            case R.string.demo_id_concatvideo: {
                intent.setClass(EditorEnterActivity.this, ContactActivity.class);
                break;
            }
            case R.string.demo_id_saturation: {
                intent.setClass(EditorEnterActivity.this, ImgSaturationActivity.class);
                break;
            }
            case R.string.demo_id_videoreverse: //视频反转
            {
                intent.setClass(EditorEnterActivity.this, ReverseActivity.class);
                break;
            }
        }

        // Only continues when the last bottom navigation item is the notifications tab
        if (HomeActivity.navView != null) {
            // When HomeActivity.navView is null, this check is skipped and the launch always
            // proceeds. When the early return below is taken, the tap is dropped with no message
            // to the user.
            Menu menu = HomeActivity.navView.getMenu();
            int size = menu.size();
            MenuItem menuItem = menu.getItem(size - 1);
            int id = menuItem.getItemId();
            if (id != R.id.navigation_notifications) {
                return;
            }
        }

        // putExtra only accepts the DemoInfo through its Parcelable or Serializable overload, so
        // DemoInfo must implement one of those for this line to compile.
        String _k = StringDecoder.decode(new byte[]{}, new byte[]{});
        intent.putExtra(_k, info);
        IntentUtils.startActivity(EditorEnterActivity.this, view, intent);
    }

    /**
     * Must run after setContentView, because the toolbar is looked up in the inflated layout.
     * setSupportActionBar makes getSupportActionBar non-null for the next two calls. The up button
     * enabled here arrives in onOptionsItemSelected as android.R.id.home.
     */
    public final void initToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Request code 101 must match the check in onActivityResult; if one changes without the other,
     * picked videos are silently ignored.
     */
    public final void selectVideo(View v){
        SelectMediaActivity.selectVideo(EditorEnterActivity.this, 101);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from this screen's own picker request is handled; cancelling
        // the picker gives a result other than RESULT_OK, and nothing opens. The picked path goes
        // to InfoActivity under a decoded key, with the floating button as the view handed to
        // IntentUtils.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            //视频
            String path = SelectMediaActivity.obtainRs(data);
            Intent intent = new Intent(EditorEnterActivity.this, InfoActivity.class);
            String _k = StringDecoder.decode(new byte[]{}, new byte[]{});
            intent.putExtra(_k, path);
            IntentUtils.startActivity(EditorEnterActivity.this, findViewById(R.id.fab), intent);
        }
    }

    /**
     * Assigned only in onCreate and read nowhere else in this class.
     */
    public RecyclerView recyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content layout id comes from AliNative for a decoded key rather than a fixed
        // R.layout. The code below still needs R.id.toolbar, R.id.recyclerView and R.id.fab inside
        // that layout: a missing one makes findViewById return null and the next call on it throw.
        AliNative ali = new AliNative();
        String _k = StringDecoder.decode(new byte[]{}, new byte[]{});
        int mainLayout = ali.getLayout(_k);
        setContentView(mainLayout);
        initToolbar();

        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Arrays.asList is a fixed-size view backed by demoInfos, so adapter positions line up
        // one-to-one with array indexes, which onItemClick relies on.
        BaseQuickAdapter mainAdapter = new EditorMainAdapter(R.layout.item_editor_main, Arrays.asList(demoInfos));
        LinearItemDecoration decoration = new LinearItemDecoration.Builder(this)
                .setOffsetRes(R.dimen.margin8)
                .setSize(1.0F)//分割线高度
                .setColor(0xFFCCCCCC)
                .setIncludeLastDivider(false)
                .build();
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(mainAdapter);
        View fab = this.findViewById(R.id.fab);
        fab.setOnClickListener(v -> onFabClick(v));
        //开始编辑
        mainAdapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the toolbar up button is consumed here, by finishing this activity; every other
        // item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent.onResume here and onPause below are paired in the matching lifecycle
        // callbacks so the analytics SDK can time the visit to this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
