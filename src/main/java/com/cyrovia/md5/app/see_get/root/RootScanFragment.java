/*
 * Scans a directory for files and lists them in a pull-to-refresh RecyclerView, grouped under
 * headers named after the installed app whose package name matches each file's folder. loadVideos
 * scans on an RxJava io thread, sorts newest first and rebuilds the shared videos list on the main
 * thread; onResume and the swipe gesture both trigger it. Tapping a header opens a bottom sheet
 * that recursively lists larger files of that folder. Tapping a file opens it, its child button
 * copies it and a long press deletes it. copyVideoToFolder, after a VIP usage check, either merges
 * the file through FFmpeg with a neighbour of nearly equal duration or copies it to a fixed
 * folder.
 */
package com.cyrovia.md5.app.see_get.root;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.util.IntentUtils;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.dialog.ApkUpdater;
import app.util2.Constants;
import app.util2.FileTypeUtils2;
import app.util2.FileUtils;
import app.util2.SignatureChecker;
import app.util.LoadingDialog;
import app.util.ToastUtils;
import app.main.file.FileOpener;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.adapter.ScanVideoAdapter;
import com.cyrovia.md5.app.see_get.LowVideoAdapter;
import com.cyrovia.md5.model.dao.entity.MySection;
import com.cyrovia.md5.util.HeaderItemDecoration;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Displays a list of scanned videos
 */
public class RootScanFragment extends Fragment{

  public static final String TAG = StringDecoder.decode(new byte[] { }, new byte[] { });


  public ScanVideoAdapter videoAdapter;
  /**
   * videoAdapter holds this exact list. showScanResults clears and refills it in place, then
   * notifies, so the field must not be reassigned.
   */
  public List<MySection> videos=new ArrayList<>();
  /**
   * Root folder of the scans. showBottomSheet appends a separator and a folder name to it.
   */
  public String scanPath = StringDecoder.decode(new byte[] {

  }, new byte[] {

  });

  public View rootView;
  public SwipeRefreshLayout refreshLayout;
  /**
   * Set by startLoading on each loadVideos call, so only the latest subscription is disposed in
   * onDestroy.
   */
  public Disposable disposable;
  /**
   * Created on the first showBottomSheet call and reused afterwards.
   */
  public BottomSheetDialog bottomSheetDialog;

  public RootScanFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_scan_video, container, false);

    refreshLayout = rootView.findViewById(R.id.refreshLayout);
    refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

    RecyclerView listView=rootView.findViewById(R.id.listview);
    listView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    videoAdapter=new ScanVideoAdapter(videos);
    listView.setAdapter(videoAdapter);
    setEmptyView(videoAdapter);

    // 添加分割线
    HeaderItemDecoration divider=new HeaderItemDecoration(getContext(), DividerItemDecoration.VERTICAL,videoAdapter);
    divider.setDrawable(getResources().getDrawable(R.drawable.divider, null));
    listView.addItemDecoration(divider);

    // Must run after videoAdapter and refreshLayout are assigned, since it registers listeners on
    // both.
    initListener();

    return rootView;
  }

  public final void initListener() {
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      public void onRefresh() {
        reloadVideos();
      }
    });

    // Item clicks open a file or a header's sheet, child clicks copy, long clicks ask to delete.
    videoAdapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
    videoAdapter.setOnItemChildClickListener((adapter, view, position) -> onCopyClick(adapter, view, position));
    videoAdapter.setOnItemLongClickListener((adapter, view, position) -> onDeleteClick(adapter, view, position));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rescans on every resume, so returning from another screen refreshes the list.
    loadVideos(scanPath);
  }

  public final void setEmptyView(ScanVideoAdapter videoAdapter) {
    View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_video_layout, null);
    TextView hintTv = emptyView.findViewById(R.id.hintTv);
    hintTv.setTextColor(Color.GRAY);
    emptyView.findViewById(R.id.linkTv).setVisibility(View.GONE);
    hintTv.setText(StringDecoder.decode(new byte[] {

        }, new byte[] {

        }));
    videoAdapter.setEmptyView(emptyView);
  }

  /**
   * 重新加载视频(刷新)
   */
  private void reloadVideos() {
    loadVideos(scanPath);
  }

  /**
   * item点击
   */
  private void onItemClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view,
      int position) {
    MySection section = videoAdapter.getItem(position);
    // A header row holds the folder name that addAppSection stored in pkg. A file row holds its
    // File in t.
    if (section.isHeader) {
      showBottomSheet(section.pkg);
    } else {
      // 友盟统计事件
      MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[] {

      }, new byte[] {

      }));
      FileOpener.open(getActivity(), section.t.getName(), section.t.getAbsolutePath());
    }
  }

  /**
   * copy按钮点击
   */
  private void onCopyClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view,
      int position) {
    // 友盟统计事件
    MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[] {

    }, new byte[] {

    }));
    copyVideoToFolder(videoAdapter.getItem(position).t, getActivity());
  }

  /**
   * delete按钮点击
   */
  private boolean onDeleteClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view,
      int position) {
    new AlertDialog.Builder(getActivity()).setTitle(
        StringDecoder.decode(new byte[] {

        }, new byte[] {

        }))
        .setMessage(
            StringDecoder.decode(new byte[] {

            }, new byte[] {

            }))
        .setPositiveButton(StringDecoder.decode(new byte[] {

            }, new byte[] {

            }), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            try {
              // Deletes the file, then removes its row. An exception from either is printed and
              // the remaining step is skipped.
              videoAdapter.getItem(position).t.delete();
              videoAdapter.remove(position);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        })
        .setNegativeButton(StringDecoder.decode(new byte[] {

        }, new byte[] {

        }), null)
        .show();

    // Returning true marks the long click as handled.
    return true;
  }

  /**
   * 启动扫描视频，并显示
   */
  public final void loadVideos(String path) {
   // doOnSubscribe sits below observeOn, yet the subscribe signal arrives on the thread calling
   // subscribe, so startLoading runs on the main thread from onResume or the refresh listener.
   // doFinally stops the spinner after success, error or disposal.
   Observable.<List<File>>create(emitter -> {
      scanAndEmit(path, emitter);
    })
        .map(RootScanFragment::sortNewestFirst)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally(() -> hideRefreshing())
        .doOnSubscribe(disposable -> startLoading(disposable))
        .subscribe(list -> showScanResults(list), throwable -> ToastUtils.showShort(throwable.getMessage()));
  }

  /**
   * Logs the listing time in milliseconds via SignatureChecker.logInfo, then emits the whole list
   * as one item and completes.
   */
  private void scanAndEmit(String path, ObservableEmitter<List<File>> emitter) throws Exception {
    long t0 = System.currentTimeMillis();
    List<File> files = listVideoFiles(path);
    long t1 = System.currentTimeMillis();
    SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[] {

    }, new byte[] {

    }) + (t1 - t0));
    emitter.onNext(files);
    emitter.onComplete();
  }

  /**
   * 扫描显示结果
   */
  private void showScanResults(List list) throws Exception {
    // A header is added whenever a file's path lacks the last header's folder name, so sort order
    // decides where headers fall. Files from folders A, B, A in that order give three headers: A,
    // B, A.
    videos.clear();
    String lastPkg="";
    for (File f:(List<File>)list){
      if (!TextUtils.isEmpty(lastPkg)) {
        if (!f.getAbsolutePath().contains(lastPkg)){
          // 前缀不同,添加新头部
          lastPkg=addAppSection(f);
        }
      }else {
        lastPkg=addAppSection(f);
      }
      videos.add(new MySection(f));
    }

    // One notify covers both the clear and the new rows.
    videoAdapter.notifyDataSetChanged();
  }

  /**
   * 添加包名分类文件
   */
  public final String addAppSection(File f) throws PackageManager.NameNotFoundException{
    // The absolute path, minus a fixed prefix, is cut at the first separator; the first piece is
    // used as a package name.
    String folderNmae= f.getAbsolutePath()
        .replace(StringDecoder.decode(
            new byte[] {

            }, new byte[] {

            }),"")
        .split(StringDecoder.decode(
            new byte[] {

            }, new byte[] {

            }))[0];
    PackageManager pm=APP.context.getPackageManager();
    // getApplicationInfo throws NameNotFoundException when no installed app has this package. The
    // exception leaves showScanResults and reaches loadVideos' error callback, which toasts its
    // message.
    CharSequence label=pm.getApplicationLabel(pm.getApplicationInfo(folderNmae,PackageManager.GET_META_DATA));
    videos.add(new MySection(true,label.toString(),folderNmae));
    return folderNmae;
  }

  public final List<File> listVideoFiles(String scanPath) {
    // Lists one directory level and logs each entry. A null from listFiles, for a missing,
    // unreadable or non-directory path, yields an empty list.
    File[] files = new File(StringDecoder.decode(new byte[] {

    }, new byte[] {

    })).listFiles();
    if (files != null) {
      Log.w(TAG, StringDecoder.decode(new byte[] {

      }, new byte[] {

      }) + files.length);
      for (File file : files) {
        Log.w(TAG, StringDecoder.decode(new byte[] {

        }, new byte[] {

        }) + file.getPath());
      }
    } else {
      Log.w(TAG, StringDecoder.decode(new byte[] {

      }, new byte[] {

      }));
      return new ArrayList<>();
    }
    // Arrays.asList gives a fixed-size list backed by the array. In-place sorting only swaps
    // elements, which such a list supports.
    return Arrays.asList(files);
  }

  private void startLoading(Disposable d) throws Exception {
    this.disposable = d;
    refreshLayout.setRefreshing(true);
  }

  private void hideRefreshing() throws Exception {
    refreshLayout.setRefreshing(false);
  }

  public LowVideoAdapter lowVideoAdapter;

  public final void showBottomSheet(String folderName) {
    // Sheet, RecyclerView and lowVideoAdapter are built once; later calls only rescan and show.
    if (bottomSheetDialog == null) {
      bottomSheetDialog=new BottomSheetDialog(getActivity());
      // 底部弹框
      View bottomView = LayoutInflater.from(APP.context).inflate(R.layout.bottom_sheet, null);
      RecyclerView recyclerView = bottomView.findViewById(R.id.recyclerView);
      recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
      lowVideoAdapter=new LowVideoAdapter(R.layout.item_video, new LinkedList<File>(),"");
      lowVideoAdapter.setOnItemClickListener((adapter, view, position) -> {
        onVideoItemClick(adapter, view, position);
      });

      // Child clicks copy the file and close the sheet, while item clicks open it.
      lowVideoAdapter.setOnItemChildClickListener((adapter, view, position) -> {
        onVideoItemLongClick(adapter, view, position);
      });
      recyclerView.setAdapter(lowVideoAdapter);
      DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
      divider.setDrawable(getResources().getDrawable(R.drawable.divider,null));
      recyclerView.addItemDecoration(divider);

      bottomSheetDialog.setContentView(bottomView);
    }

    // Scans scanPath plus separator plus folderName recursively on an io thread. The sheet shows
    // at once with its previous list until updateAdapter replaces it.
    Observable.just(scanPath +StringDecoder.decode(
        new byte[] {

        }, new byte[] {

        })+ folderName)
        .map(path -> listFilesRecursively(path))
        .map(RootScanFragment::sortNewestFirstCopy)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(list -> updateAdapter(list));

    bottomSheetDialog.show();
  }

  private void onVideoItemLongClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view,
      int position) {
    copyVideoToFolder(lowVideoAdapter.getItem(position), getActivity());
    bottomSheetDialog.dismiss();
  }

  private void onVideoItemClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view,
      int position) {
    FileOpener.open(getActivity(), lowVideoAdapter.getItem(position).getName(), lowVideoAdapter.getItem(position).getAbsolutePath());
    bottomSheetDialog.dismiss();
  }

  private void updateAdapter(List<File> list) throws Exception {
    lowVideoAdapter.setNewData(list);
  }


  private List<File> listFilesRecursively(String path) throws Exception {
    LinkedList<File> videos = new LinkedList<>();
    // collectFiles fills this list as a side effect; the arrays returned by listFiles are
    // discarded.
    collectFiles(new File(path), videos);

    return videos;
  }

  public final void collectFiles(File file, List<File> videos) {
    // The filter drives traversal, not selection. It adds matches to videos and recurses into
    // directories, and returns false each time.
    file.listFiles(file1 -> collectVideoFile(videos, file1));
  }

  private boolean collectVideoFile(List<File> videos, File file1) {
    if (file1.isFile()) {
      // Kept when larger than 1024 * 500 = 512,000 bytes, ending with neither suffix, and given a
      // non-empty type by FileTypeUtils2.detectFileType. A 400 KB file (409,600 bytes) is skipped
      // whatever its type.
      if ((file1.length() > 1024 * 500) && !file1.getName().endsWith(StringDecoder.decode(
              new byte[] {

              }, new byte[] {

              })) && !file1.getName().endsWith(StringDecoder.decode(
              new byte[] {

              }, new byte[] {

              })) && !TextUtils.isEmpty(FileTypeUtils2.detectFileType(file1.getAbsolutePath()))) {
        videos.add(file1);
      }
    } else if (file1.isDirectory()) {
      collectFiles(file1, videos);
    }
    return false;
  }

  /**
   * Asks the system media scanner to index the path, with no MIME type and no completion callback.
   */
  public static void scanMediaFile(String filepath) {
    MediaScannerConnection.scanFile(APP.context, new String[] { filepath }, null, null);
  }


  /**
   * 移到另外的位置
   */
  public static void copyVideoToFolder(File scanVideo, Activity activity) {
    // Once VipManager reports usage 2 reached, the purchase dialog shows and nothing is copied.
    if (new VipManager().isUsageReached(2)){
      // 判断是否是Vip，否则提示购买
      new VipManager().showBuyVipDialog(activity);
      return;
    }

    // When the path contains a fixed marker and FfmpegCommands.isVideoFile rejects the file, the
    // code seeks a file in the same folder with nearly the same duration to merge with.
    if (scanVideo.getAbsolutePath().contains(StringDecoder.decode(new byte[] {

    }, new byte[] {

    })) && !FfmpegCommands.isVideoFile(scanVideo.getAbsolutePath())) {
      float date = FfmpegCommands.getDurationMillis(scanVideo.getPath());
      File dicFile = scanVideo.getParentFile();
      List<File> fileList = new ArrayList<>();
      // Only files above 200 * 1024 = 204,800 bytes enter fileList. The scanned file must pass
      // too, or indexOf returns -1 and the plain copy runs.
      dicFile.listFiles(new FileFilter() {
        @Override public boolean accept(File file) {
          if (file.isFile()) {
            if (file.length() > 200 * 1024) {
              fileList.add(file);
              return true;
            }
          }
          return false;
        }
      });

      // Oldest first, so neighbouring entries were modified at close times.
      Collections.sort(fileList, new Comparator<File>() {
        //升序排序
        public int compare(File o1, File o2) {

          if (o1.lastModified() == o2.lastModified()) {
            return 0;
          }

          if (o1.lastModified() > o2.lastModified()) {
            return 1;
          } else {
            return -1;
          }
        }
      });

      int index = -1;
      int threshold = 5;
      int scanThreshold = 1;

      // File.equals compares paths; the parent's listing builds the same path for the scanned
      // file.
      int indexOf = fileList.indexOf(scanVideo);
      // The loop tries distances 1 to 4, before then after, stopping at the first match. For
      // indexOf 3 it tries 2, 4, 1, 5, 0, 6, -1 and 7, and isSimilarVideo rejects -1 and any index
      // past the end.
      if (indexOf >= 0 && indexOf < fileList.size()) {

        // 支持前后进行检索
        for (int i = scanThreshold; i < threshold; i++) {
          if (isSimilarVideo(date, fileList, indexOf - i)) {
            index = indexOf - i;
            break;
          }
          if (isSimilarVideo(date, fileList, indexOf + i)) {
            index = indexOf + i;
            break;
          }
        }
      }

      if (index > -1) {
        String targetPath = fileList.get(index).getAbsolutePath();
        // FFmpeg.execute runs synchronously on an io thread with the scanned file, the matched
        // file and a fresh PathManager output path. A loading dialog shows meanwhile, and on
        // success the output is media-scanned.
        Observable.<String>create(emitter -> {
          String outputPath = PathManager.newOutputPath();
          String[] command =
              FfmpegCommands.buildTitleCommand(scanVideo.getAbsolutePath(), targetPath,
                  outputPath);
          FFmpeg.execute(command);
          emitter.onNext(outputPath);
          emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> LoadingDialog.showDialog(activity))
            .doFinally(() -> LoadingDialog.dismissDialog())
            .subscribe(s -> {
              scanMediaFile(s);
              ToastUtils.showShort(StringDecoder.decode(new byte[] {

              }, new byte[] {

              }));
            }, throwable -> ToastUtils.showShort(throwable.getMessage()));

        // Returning here skips recordUsageAsync, so only the plain copy below counts a usage.
        return;
      }
    }

    // Plain copy target: a fixed folder, created with its parents when missing.
    File dir = new File(StringDecoder.decode(new byte[] {

    }, new byte[] {

    }));
    if (!dir.exists()) {
      dir.mkdirs();
    }
    File target = new File(dir, scanVideo.getName());
    // Names not matching the pattern get a fixed suffix, so their copy is named differently from
    // the source.
    if (!scanVideo.getName().matches(StringDecoder.decode(new byte[] {

    }, new byte[] {

    })))
    {
      target=new File(dir, scanVideo.getName()+StringDecoder.decode(new byte[] {

      }, new byte[] {

      }));
    }
    File copy = target;

    // The neutral button shares text built from the app name and Constants.textS. The positive
    // button only closes the dialog, and ApkUpdater adds a cancel button.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(StringDecoder.decode(new byte[] {

        }, new byte[] {

        }))
        .setMessage(
            StringDecoder.decode(new byte[] {

            }, new byte[] {

            }))
        .setNeutralButton(
            StringDecoder.decode(new byte[] {

            }, new byte[] {

            }), (dialog, which) -> {
          String channelName = activity.getResources().getString(R.string.app_name);
          IntentUtils.shareContent(activity,
              StringDecoder.decode(new byte[] {

              }, new byte[] {

              }),
              "" + channelName,
              StringDecoder.decode(new byte[] {

              }, new byte[] {

              }) + Constants.textS,
              StringDecoder.decode(new byte[] {

              }, new byte[] {

              }), null);
        })
        .setPositiveButton(StringDecoder.decode(new byte[] {

        }, new byte[] {

        }), null);

    new ApkUpdater().addCancelButton(builder, activity);

    // the copy runs off the UI thread; the dialog shows when it is done
    Observable.fromCallable(() -> FileUtils.copyFile(scanVideo, copy))
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(disposable -> LoadingDialog.showDialog(activity))
        .doFinally(() -> LoadingDialog.dismissDialog())
        .subscribe(copied -> {
          // Shown, and the copy media-scanned, only after FileUtils.copyFile returns; a thrown
          // exception toasts its message instead.
          builder.show();

          scanMediaFile(copy.getAbsolutePath());
        }, throwable -> ToastUtils.showShort(throwable.getMessage()));

    // Counts a usage right after the copy starts, without waiting for its result.
    new VipManager().recordUsageAsync(2);
  }

  /**
   * True for an in-range index whose file FfmpegCommands calls video but not audio, with a
   * duration within 2 of the given one in getDurationMillis units. For example, 10000 and 10001.5
   * match, but 10000 and 10002 do not.
   */
  public static boolean isSimilarVideo(float date, List<File> fileList, int index) {
    if (index >= 0 && index < fileList.size()) {
      File file = fileList.get(index);

      if (FfmpegCommands.isVideoFile(file.getPath()) && !FfmpegCommands.isAudioFile(file.getPath())) {
        float dateNext = FfmpegCommands.getDurationMillis(file.getPath());
        if (Math.abs(dateNext - date) < 2) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 按照文件最后修改时间倒序排序(最新的在前面)
   */
  public static List sortNewestFirst(List list) throws Exception {
    // Sorts in place and returns the same list, latest lastModified first. Long.compare avoids the
    // overflow that subtracting times could cause.
    Collections.sort(list, new Comparator<File>() {
      public int compare(File f1, File f2) {
        return Long.compare(f2.lastModified(), f1.lastModified());
      }
    });
    return list;
  }

  /**
   * 按照文件最后修改时间倒序排序(最新的在前面)
   */
  public static List sortNewestFirstCopy(List list) throws Exception {
    // Same ordering as sortNewestFirst, applied to the bottom sheet's recursive scan results.
    Collections.sort(list, new Comparator<File>() {
      public int compare(File f1, File f2) {
        return Long.compare(f2.lastModified(), f1.lastModified());
      }
    });
    return list;
  }
}
