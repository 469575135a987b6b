/*
 * Shows parse results in a bottom sheet: a list of links the user picks one from, with buttons to
 * open, copy, play or download the chosen link. onCreateView reads the arguments once and then
 * builds the list and the buttons. selectedIndex and selectedLink hold the choice; they start at
 * the first link and change together when a row is clicked. A download goes to the public
 * Downloads directory behind a progress dialog. Afterwards it either posts a FileReadyEvent when
 * ParseVideoActivity is open, or saves a history record and shows a toast.
 */
package com.cyrovia.md5.app.parse;

import app.base.common.activity.ActivityStack;
import app.util.DeviceUtil;
import app.core.StringDecoder;
import app.dialog.PlayerLauncher;
import app.history.model.VideoRecord;
import app.calc.HistoryStore;
import app.util2.AppUtils;
import app.download.DownloadUtil;
import app.util.LoadingDialog;
import app.util.ToastUtils;
import app.video.core.feature.event.FileReadyEvent;
import app.main.file.FileOpener;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.ParseVideoActivity;
import com.cyrovia.md5.util.LinearItemDecoration;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * 解析结果
 */
public class CustomFragmentDialog extends BottomSheetDialogFragment {

  /**
   * Also serves as the adapter's data, so a position lookup returns the same string the row shows.
   */
  public ArrayList<String> links;
  public String selectedLink;
  public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
  public TextView titleView;
  public String title;
  public String referer;
  /**
   * Chooses which suffix buildFileName adds when it falls back to a hash name.
   */
  public boolean isVideo;
  /**
   * Adapter position of the checked row; convert compares each bound row against it.
   */
  public int selectedIndex = 0;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // readArguments must run before initContent, which reads links and title.
    View rootView = inflater.inflate(R.layout.dialog_fragment_parse_rs, container, false);
    readArguments();
    initContent(rootView);
    bindClickListeners(rootView);
    return rootView;
  }

  public final void readArguments() {
    if (getArguments() != null) {
      links = getArguments().getStringArrayList(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    // With no links, selectedLink stays null, and the open, copy, play and download buttons then
    // only dismiss the dialog.
    if (links != null && links.size() > 0) {
      selectedLink = links.get(0);
    }
    title = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
    referer = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
    isVideo = getArguments().getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
  }

  public final void initContent(View rootView) {
    // With null links only a toast appears and the list is never set up, yet bindClickListeners
    // still wires the buttons.
    if (links == null) {
      ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
      return;
    }
    titleView = rootView.findViewById(R.id.titleTv);

    if (!TextUtils.isEmpty(title)) {
      titleView.setText(title);
    } else {
      // An empty title hides the whole title row instead of showing blank text.
      rootView.findViewById(R.id.titleRl).setVisibility(View.GONE);
    }
    RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    LinearItemDecoration.Builder builder = new LinearItemDecoration.Builder(getActivity());
    recyclerView.addItemDecoration(builder.setOffsetRes(R.dimen.margin8)
        .setSize(1.0F)
        .setColor(Color.LTGRAY)
        .setIncludeLastDivider(false)
        .build());

    BaseQuickAdapter<String, BaseViewHolder> adapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_parse_rs, links) {
      @Override
      public void convert(BaseViewHolder helper, String item) {
        CheckedTextView linkTv = helper.getView(R.id.linkTv);
        linkTv.setText(item);

        // set the correct state of the check box
        if (selectedIndex == helper.getAdapterPosition()) {
          linkTv.setChecked(true);
        } else {
          linkTv.setChecked(false);
        }
      }
    };
    // Moves the check mark and the selected link to the clicked row; the whole list rebinds so the
    // old row unchecks.
    adapter.setOnItemClickListener((baseAdapter, view, position) -> onItemSelected(adapter, baseAdapter, view, position));
    recyclerView.setAdapter(adapter);
  }

  public final void bindClickListeners(View rootView) {
    rootView.findViewById(R.id.openTv).setOnClickListener(v -> openLink());
    rootView.findViewById(R.id.copyTv).setOnClickListener(v -> copyLink());
    rootView.findViewById(R.id.downTv).setOnClickListener(v -> downloadFile());
    // The play button goes through shareLink, which passes the link to FileOpener.
    rootView.findViewById(R.id.playTv).setOnClickListener(this::onPlayClick);
    rootView.findViewById(R.id.copyIv).setOnClickListener(this::onCopyIconClick);
  }

  /**
   * Opens the link through a system chooser; the dialog is dismissed whether or not a link was
   * set.
   */
  public final void openLink() {
    if (!TextUtils.isEmpty(selectedLink)) {
      Intent intent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
      intent.setData(Uri.parse(selectedLink));
      startActivity(Intent.createChooser(intent, StringDecoder.decode(new byte[]{}, new byte[]{})));
    }
    dismiss();
  }

  public final void copyLink() {
    if (!TextUtils.isEmpty(selectedLink)) {
      ClipboardManager cmb = (ClipboardManager) APP.context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
      cmb.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode(new byte[]{}, new byte[]{}), selectedLink));
      ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }
    dismiss();
  }

  public final void shareLink() {
    // Dismisses before opening; a null title becomes the text "null" because of the concatenation
    // with an empty string.
    dismiss();
    if (!TextUtils.isEmpty(selectedLink)) {
      FileOpener.open(APP.context, title + "", selectedLink);
    }
  }

  public final void downloadFile() {

    dismiss();
    if (TextUtils.isEmpty(selectedLink)) return;

    // Links that AppUtils.isValidName accepts open in the player instead of being downloaded.
    if (AppUtils.isValidName(selectedLink)) {
      new PlayerLauncher(getActivity()).openUrl(selectedLink, title);
      return;
    }

    File downDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    String fileName = buildFileName(selectedLink, isVideo);
    // The target path is the Downloads directory joined with a fixed prefix and the built name.
    String saveFilePath = new File(downDir, StringDecoder.decode(new byte[]{}, new byte[]{}) + fileName).getAbsolutePath();

    if (TextUtils.isEmpty(selectedLink)) {
      ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
      return;
    }
    ProgressDialog progressDialog = LoadingDialog.showDialog(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    // Not cancelable, so it closes only through LoadingDialog.dismissDialog in onSuccess or
    // onError.
    progressDialog.setCancelable(false);
    DownloadUtil.getInstance().downloadFile(selectedLink, saveFilePath, new DownloadUtil.DownloadCallback() {
      @Override
      public void onSuccess(File file) {
        Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        LoadingDialog.dismissDialog();

        // Asks the media scanner to index the new file; no completion callback is used.
        MediaScannerConnection.scanFile(APP.context, new String[]{
                file.toString()},
            null,
            null);

        // If ParseVideoActivity is still on the stack, the file is handed to it as an event, and
        // no history record or toast is made here.
        if (ActivityStack.getInstance().findActivity(ParseVideoActivity.class) != null) {
          EventBus.getDefault().post(new FileReadyEvent(file));
        } else {
          if (!TextUtils.isEmpty(referer)) {
            // Saves a history record on a new thread, only when a referer exists, since the record
            // stores it.
            new Thread(() -> saveRecord(saveFilePath)).start();
          }
          showPrompt(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
      }

      @Override
      public void onProgress(int progress) {
        Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + progress + StringDecoder.decode(new byte[]{}, new byte[]{}));
        long now = System.currentTimeMillis();
        // lastUpdate starts at 0, so the first progress call always updates the dialog. After an
        // update at time t, calls at t+400 and t+1000 are dropped and a call at t+1001 updates
        // again.
        if (now - lastUpdate > 1000) {
          // The dialog message is changed on the main thread, whatever thread the callback runs
          // on.
          Observable.just(progress)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(integer -> {
                try {
                  progressDialog.setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + String.valueOf(integer) + StringDecoder.decode(new byte[]{}, new byte[]{}));
                } catch (Exception e) {
                  e.printStackTrace();
                }
              });
          lastUpdate = System.currentTimeMillis();
        }
      }

      public long lastUpdate;

      @Override
      public void onError() {
        Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        // showPrompt posts the toast to the main thread, so this works from the download
        // callback's thread.
        CustomFragmentDialog.this.showPrompt(StringDecoder.decode(new byte[]{}, new byte[]{}));

        LoadingDialog.dismissDialog();
      }
    });
  }

  private void saveRecord(String path) {
    // Runs on the background thread started in onSuccess; stores the referer, the saved path and
    // the title.
    new HistoryStore().insert(new VideoRecord(CustomFragmentDialog.this.referer, path, title));
  }

  /**
   * Takes the text after the last occurrence of one separator and cuts it at a second separator.
   * If the result contains a third marker, it is returned when it matches the pattern and is
   * otherwise replaced by the absolute value of its hashCode plus a fixed suffix. With no marker,
   * the name becomes an md5 plus a suffix.
   */
  @NonNull
  public final String buildFileName(String selectedLink, boolean isVideoLink) {
    String fileName = selectedLink;
    // lastIndexOf returns -1 when the separator is absent, so the substring starts at 0 and the
    // whole link is kept.
    fileName = fileName.substring(fileName.lastIndexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1);
    if (fileName.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
      fileName = fileName.substring(0, fileName.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
    }

    if (fileName.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
      if (fileName.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
        return fileName;
      } else {
        return Math.abs(fileName.hashCode()) + StringDecoder.decode(new byte[]{}, new byte[]{});
      }
    }

    // the hash is taken from the currently selected link
    fileName = DeviceUtil.md5(this.selectedLink);
    // isVideoLink only decides which of the two suffixes is appended.
    return isVideoLink ? fileName + StringDecoder.decode(new byte[]{}, new byte[]{}) : fileName + StringDecoder.decode(new byte[]{}, new byte[]{});
  }

  private void onPlayClick(View v) {
    shareLink();
  }

  /**
   * Copies only the title, not the selected link; a null title does nothing.
   */
  private void onCopyIconClick(View v) {
    if (title != null) {
      AppUtils.copyToClipboard(title);
    }
  }

  /**
   * The index is set before the rebind, so convert checks the new row, and the item read from
   * links becomes the selected link.
   */
  private void onItemSelected(BaseQuickAdapter adapter, BaseQuickAdapter baseAdapter, View view, int position) {
    selectedIndex = position;
    adapter.notifyDataSetChanged();
    selectedLink = (String) adapter.getItem(position);
  }

  /**
   * Moves to the main thread so callers on download callback threads can show a toast.
   */
  public final void showPrompt(String msg) {
    Observable.just(msg)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(s -> ToastUtils.showShort(s));
  }
}
