package app.md5.fileops;

import app.prompt.PromptView;

import java.io.File;

/**
 * MD5 修改页面的 View
 */
public interface Md5RsView extends PromptView {

    void showGetMd5(String md5);

    void showModifyMd5(String md5);

    void showBatchDg(File[] files, int type, String names);

    void showBatchRs(int all, int ok, int fail);

    void refreshBtnStatus();
}
