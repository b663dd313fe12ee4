/*
 * A JobService that starts an UploadTask for each job run. onStartJob returns true, so the job
 * stays active until jobFinished is called from the task's upload callback. onStopJob cancels the
 * task and returns true, which asks the scheduler to reschedule the job.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.util.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {
    private UploadTask task;
    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debug("onStartJob");
        task = new UploadTask();
        task.execute(params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.debug("onStopJob");
        if(task != null) {
            task.cancel(true);
        }
        return true;
    }

    final class  UploadTask extends AsyncTask<JobParameters, Object, Void> {

        @Override
        protected final Void doInBackground(JobParameters... params) {
            final UploadManager manager = UploadManager.getInstance();
            // A null cache means UploadManager has no usable cache; the job is finished with
            // reschedule set to true.
            if(manager.cache == null) {
                Logger.warn("初始化失败，关闭jobschedule");
                jobFinished(params[0], true);
                return null;
            }
            Logger.debug("jobschedule事件检查缓存数据");
            manager.upload(new UploadCallback() {
                @Override
                public final void onFinish() {
                    Logger.debug("jobschedule执行上报完成");
                    // From Android N on, the job finishes with reschedule requested and the
                    // manager is cleared; on older versions it finishes without rescheduling.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        jobFinished(params[0], true);
                        manager.clear();
                    }else {
                        jobFinished(params[0], false);
                    }
                }
            });
            // Returns as soon as upload() is called; the job stays open until onFinish calls
            // jobFinished.
            return null;
        }

    }
}
