/*
 * Forwards Aria task events to a DownM3u8Service: setListener stores the service, then complete,
 * fail and running events call onTaskCompleted, onTaskFailed and showProgressNotification. An
 * event that arrives before setListener would find obj null.
 */
package com.cyrovia.md5.app.m3u8;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

public final class DownM3u8Service$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {

  private DownM3u8Service obj;

  @Override
  public void setListener(Object obj) {
    this.obj = (DownM3u8Service) obj;
  }

  @Override
  public void onTaskComplete(DownloadTask task) {
    obj.onTaskCompleted(task);
  }

  @Override
  public void onTaskFail(DownloadTask task, Exception e) {
    obj.onTaskFailed(task, e);
  }

  @Override
  public void onTaskRunning(DownloadTask task) {
    obj.showProgressNotification(task);
  }
}
