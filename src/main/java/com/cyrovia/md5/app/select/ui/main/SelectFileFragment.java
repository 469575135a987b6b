/*
 * Browses the file system as a vertical list, starting from a single fixed root entry and
 * descending into directories the user taps. Tapping anything else toggles its absolute path in
 * the hosting SelectMediaActivity's selection. pathStack records the directories entered: an empty
 * stack means the root view, and its top is the directory being listed. Tapping a folder pushes it
 * and reloadFiles lists it through a lifecycle-bound Observable, while navigateUp pops a level and
 * reloads. Every listing goes through showFiles, which sorts folders before files by
 * case-insensitive name and then builds a fresh adapter.
 */
package com.cyrovia.md5.app.select.ui.main;

import app.prompt.BasePresenter;
import app.core.StringDecoder;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class SelectFileFragment extends BaseFragment {

    /**
     * Bundle key for the int position that newInstance stores.
     */
    public static final String ARG_POSITION = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String ARG_EXTRA = StringDecoder.decode(new byte[]{}, new byte[]{});

    public static SelectFileFragment newInstance(int position) {
        SelectFileFragment fragment = new SelectFileFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public RecyclerView recyclerView;
    public BaseQuickAdapter<File, BaseViewHolder> adapter;
    public Stack<File> pathStack = new Stack<>();

    public String path;

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_list;
    }

    @Override
    public void initView() {
        recyclerView = mRootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));

        recyclerView.addItemDecoration(dividerItemDecoration);

    }

    @Override
    public void initData() {
        // The first listing is built synchronously, without the Observable. With the stack empty,
        // listChildren ignores its argument, so passing null is harmless and the list holds only
        // the fixed root entry.
        List<File> files = Arrays.asList(listChildren(null));
        showFiles(files);
    }

    @Override
    public void initListener() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            path = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    private void setupAdapter(List<File> list) {
        adapter = new BaseQuickAdapter<File, BaseViewHolder>(R.layout.item_select_file, list) {
            @Override
            public void convert(BaseViewHolder helper, File file) {
                try {
                    CheckBox cb = helper.getView(R.id.check_view);
                    TextView textView = helper.getView(R.id.nameTv);
                    textView.setText(file.getName());
                    // At the root, the row's name is replaced with a fixed label after the file
                    // name was set.
                    if (getPathStack(SelectFileFragment.this).size() == 0) {
                        textView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }
                    // Only plain files show a checkbox reflecting the activity's selection. A path
                    // that does not exist is neither a file nor a directory, so it gets the folder
                    // icon and a hidden checkbox.
                    if (file.isFile()) {
                        helper.setImageResource(R.id.thumb, R.drawable.filechooser_file);
                        cb.setChecked(isItemSelected(SelectFileFragment.this, file.getAbsolutePath()));
                        cb.setVisibility(View.VISIBLE);
                    } else {
                        helper.setImageResource(R.id.thumb, R.drawable.filechooser_folder);
                        cb.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onItemClick);
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        File file = SelectFileFragment.this.adapter.getItem(position);
        // Pushes before reloading because loadFiles lists whatever is on top of the stack. Any
        // non-directory, including a missing path, is sent to the activity as a selection toggle,
        // and the row is redrawn whatever the result.
        if (file.isDirectory()) {
            pathStack.push(file);
            reloadFiles();
        } else {
            selectFile(file.getAbsolutePath());
            SelectFileFragment.this.adapter.notifyItemChanged(position);
        }
    }

    public final void selectFile(String address) {
        if (getActivity() instanceof SelectMediaActivity) {
            ((SelectMediaActivity) getActivity()).handleSelect(address);
        }
    }

    private void loadFiles(ObservableEmitter<List<File>> emitter) throws Exception {
        File[] children = null;
        // Below the root, listFiles returns null when the directory cannot be read, and that
        // becomes an empty list instead of an error.
        if (pathStack.size() == 0) {
            children = listChildren(null);
        } else {
            children = listChildren(pathStack.peek());
        }
        if (children == null) {
            emitter.onNext(new ArrayList<>());
            emitter.onComplete();
            return;
        }
        emitter.onNext(Arrays.asList(children));
        emitter.onComplete();
    }

    public final void reloadFiles() {
        Observable.<List<File>>create(emitter -> loadFiles(emitter))
                .compose(bindToLifecycle())
                .subscribe((list) -> SelectFileFragment.this.onFilesLoaded(list));
    }

    private void onFilesLoaded(List<File> files) throws Exception {
        showFiles(files);
    }

    // at the root level a single fixed entry is shown instead of a directory listing
    public final File[] listChildren(File file) {
        if (pathStack.size() == 0) {
            return new File[]{new File(StringDecoder.decode(new byte[]{}, new byte[]{}))};
        }
        // Hidden entries are left out. A null result from an unreadable directory is returned as
        // is.
        return file.listFiles(
                file1 -> !file1.isHidden()
        );
    }

    public final boolean isFileSelected(String address) {
        if (getActivity() instanceof SelectMediaActivity) {
            return ((SelectMediaActivity) getActivity()).getSelectList().contains(address);
        }
        return false;
    }

    public final void showFiles(List<File> flist) {
        // Two folders, or two files, compare by lower-cased name. A folder sorts before a file,
        // and every other pairing returns 1. Example: [b.txt, Music, a.txt] becomes [Music, a.txt,
        // b.txt]. The list is sorted in place.
        Collections.sort(flist, (file, file2) -> {
            if ((file.isDirectory() && file2.isDirectory())
                    || (file.isFile() && file2.isFile())) {
                return file.getName().toLowerCase()
                        .compareTo(file2.getName().toLowerCase());
            } else if (file.isDirectory() && file2.isFile()) {
                return -1;
            } else {
                return 1;
            }
        });
        setupAdapter(flist);
    }

    /**
     * Raw-typed static bridge that lets the adapter check whether the root is shown.
     */
    public static Stack getPathStack(SelectFileFragment thiz) {
        return thiz.pathStack;
    }

    public static boolean isItemSelected(SelectFileFragment thiz, String address) {
        return thiz.isFileSelected(address);
    }

    /**
     * Returns false at the root so the caller can handle back itself. Otherwise it pops one level,
     * starts an asynchronous reload and returns true. Example: a stack of [root, Music] becomes
     * [root], and the root directory's children are listed.
     */
    public boolean navigateUp() {
        if (pathStack.empty()) {
            return false;
        }
        pathStack.pop();
        reloadFiles();
        return true;
    }
}
