/*
 * A JobService that keeps rescheduling itself and, on each run, fetches the remote configuration
 * until one fetch has been saved in this process. onStartCommand schedules the first job. The
 * scheduler then calls onStartJob, which passes the JobParameters to the handler. The handler
 * requests the config from AppConfig.baseUrl, stores it with AppConfig.saveConfig and calls
 * jobFinished with reschedule set to true. The static configFetched flag is shared by all
 * instances. Once it is set, later runs finish at once without a request.
 */
package com.britevio.eccalc.ichat.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.bean.ConfigBean;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.util.ToastUtils;

public class BackgroundService extends JobService {
    /**
     * Each buildJobInfo call takes the current value and then increments it, so every JobInfo
     * built by one instance gets a new id starting at 0.
     */
    private int jobId = 0;
    private String logTag = "background+++++";
    /**
     * Static, so it outlives a single service instance. It is set after any successful HTTP
     * callback, even when the response was rejected.
     */
    private static boolean configFetched;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "jobService启动");
        // Every start request schedules one more job under the next id, and START_STICKY asks the
        // system to recreate the service if it is killed.
        scheduleJob(buildJobInfo());
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(logTag, "执行了onStartJob方法");
        // The params travel in the message so the handler can later pass them to jobFinished. The
        // network request starts after this method has already returned true.
        Message message = Message.obtain();
        message.obj = params;
        handler.sendMessage(message);
        //如果返回false，系统假设这个方法返回时任务已经执行完毕；
        // 如果返回true，系统假定这个任务正要被执行
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(logTag, "执行了onStopJob方法");
        // Drops a run that has not been handled yet. A request already in flight still calls
        // jobFinished on its own params.
        handler.removeCallbacksAndMessages(null);
        scheduleJob(buildJobInfo());
        return false;
        // 在onStopJob中返回true，则代表需重新去调度这个任务，否则不重新调度，false即可
    }

    public JobInfo buildJobInfo() {
        JobInfo.Builder builder = new JobInfo.Builder(jobId++, new ComponentName(this, BackgroundService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
        // 此任务即使设备重新启动也将继续
        builder.setPersisted(true);
        // 此任务是否只有在设备充电的时候才能执行
        builder.setRequiresCharging(false);
        // 此任务是否只有在设备不处于活动状态的情况下才能运行
        builder.setRequiresDeviceIdle(false);
        // From API 24 the job is one-shot: it runs 90 to 180 seconds after scheduling. Older
        // versions get a periodic job every 90 seconds.
        if (Build.VERSION.SDK_INT >= 24) {
            // 设置任务运行最少延迟时间
            builder.setMinimumLatency(90000L);
            // 设置任务运行最长时间
            builder.setOverrideDeadline(180000L);
            builder.setMinimumLatency(90000L);
            // When the handler calls jobFinished(params, true), a retry waits 90 s times the
            // failure count: 90 s, then 180 s, and so on.
            builder.setBackoffCriteria(90000L, JobInfo.BACKOFF_POLICY_LINEAR);
        } else {
            builder.setPeriodic(90000L);
        }
        return builder.build();
    }

    public void scheduleJob(JobInfo t) {
        Log.i(logTag, "调度job");
        JobScheduler tm = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // JobScheduler replaces a pending job that has the same id. Because ids increase, each
        // call here adds a separate job.
        tm.schedule(t);
    }


    /**
     * Created in the field initializer, so it is bound to the looper of the thread that builds the
     * service. It handles one message per job run.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.e(logTag, "job service running:" + msg);
            final JobParameters jobParameters = (JobParameters) msg.obj;
            if (!configFetched) {
                ApiClient.newShopApi().url(AppConfig.baseUrl)
                        .build()
                        .execute(new JsonCallback<ConfigBean>(ConfigBean.class) {
                            @Override
                            public void onError(okhttp3.Call call, Exception e) {
                                Log.e(logTag, "onError获取网络配置失败");
                                ToastUtils.showDataError(MyApplication.getAppContext());
                                // Reschedule true, so the scheduler retries the fetch under the
                                // backoff rule.
                                jobFinished(jobParameters, true);
                            }

                            @Override
                            public void onSuccess(DataResponse<ConfigBean> response) {
                                ConfigBean configBean;
                                // Only code 1 with a non-null instance is accepted. Anything else
                                // saves an empty ConfigBean and still sets configFetched, so this
                                // process does not fetch again.
                                if (response != null && response.getCode() == 1 && response.getInstance() != null) {
                                    configBean = response.getInstance();
                                    Log.e(logTag, "onResponse获取网络配置成功:" + configBean.getApiUrl());
                                } else {
                                    Log.e(logTag, "onResponse获取网络配置失败");
                                    configBean = new ConfigBean();
                                }
                                AppConfig.saveConfig(configBean);
                                configFetched = true;
                                jobFinished(jobParameters, true);
                            }
                        });
            } else {
                jobFinished(jobParameters, true);
            }
            // Returning true marks the message as handled by this callback.
            return true;
        }
    });

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
