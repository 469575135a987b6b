package com.cyrovia.md5.app.m3u8;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

/**
 * Aria 的下载回调代理（注解处理器生成代码的位置）：把任务状态交给 HttpDownActivity
 */
public final class HttpDownActivity$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {

  private HttpDownActivity obj;

  @Override
  public void setListener(Object obj) {
    this.obj = (HttpDownActivity) obj;
  }

  @Override
  public void onWait(DownloadTask task) {
    obj.onTaskWait(task);
  }

  @Override
  public void onTaskStart(DownloadTask task) {
    obj.onTaskRunning(task);
  }

  @Override
  public void onTaskRunning(DownloadTask task) {
    obj.onTaskUpdate(task);
  }

  @Override
  public void onTaskResume(DownloadTask task) {
    obj.onTaskResume(task);
  }

  @Override
  public void onTaskStop(DownloadTask task) {
    obj.onTaskStop(task);
  }

  @Override
  public void onTaskCancel(DownloadTask task) {
    obj.onTaskCancel(task);
  }

  @Override
  public void onTaskFail(DownloadTask task, Exception e) {
    obj.onTaskFail(task, e);
  }

  @Override
  public void onTaskComplete(DownloadTask task) {
    obj.onTaskComplete(task);
  }
}
