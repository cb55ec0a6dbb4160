/*
 * Shows a guide that helps the user keep the app running in the background. configView displays
 * the raw device brand, stores a lowercase, whitespace-free copy of it in brand, and fills every
 * label from localized strings. Taps on the auto-start row and the background-cleanup row then
 * switch on that stored brand: most brands get a vendor settings screen, with the general Settings
 * screen as the fallback, and one brand gets an inline text toggle tracked by two boolean flags. A
 * lock-screen row, made visible for one brand, opens a confirm dialog that leads to the app's
 * system details page.
 */
package com.britevio.eccalc.ichat.ui.me;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;

public class BackgroundRunSettingActivity extends BaseActivity {

    // 去掉空白并转为小写后的手机品牌
    private String brand;

    /**
     * These view fields are filled by the binding class's constructor and set back to null by its
     * unbind, so they can only be used between those two calls.
     */
    @BindView(R.id.self_run_view)
    TextView selfRunView;
    @BindView(R.id.battery_manager_view)
    TextView batteryManagerView;
    @BindView(R.id.currentPhoneBrandView)
    TextView currentPhoneBrandView;
    @BindView(R.id.self_run_layout)
    LinearLayout selfRunLayout;
    @BindView(R.id.battery_manager_layout)
    LinearLayout batteryManagerLayout;
    @BindView(R.id.phoneTypeTitle)
    TextView phoneTypeTitleView;
    @BindView(R.id.why_tile_view)
    TextView whyTileView;
    @BindView(R.id.reason_view)
    TextView reasonView;
    @BindView(R.id.how_set_title)
    TextView howSetTitle;
    @BindView(R.id.lock_screen_view)
    TextView lockScreenView;
    @BindView(R.id.lock_screen_layout)
    LinearLayout lockScreenLayout;
    @BindView(R.id.run_detail_view)
    TextView runDetailView;
    @BindView(R.id.battery_detail_view)
    TextView batteryDetailView;
    @BindView(R.id.auto_boot_special_show_view)
    TextView autoBootSpecialShowView;
    @BindView(R.id.anti_clear_special_show_view)
    TextView antiClearSpecialShowView;
    @BindView(R.id.special_description)
    TextView specialDescription;

    /**
     * While true, the auto-start detail text is hidden and the next tap on the self-run row in the
     * toggling brand case shows it; each such tap flips the flag.
     */
    private boolean selfRunExpanded = true;
    /**
     * Same role as selfRunExpanded, but for the background-cleanup detail text and the battery
     * row.
     */
    private boolean batteryExpanded = true;

    @Override
    public int getLayoutId() {
        return R.layout.activity_background_run_setting;
    }

    /**
     * Left empty: everything on this screen comes from Build.BRAND and localized strings set in
     * configView.
     */
    @Override
    public void initData() {

    }

    /**
     * Must run before any row click, because it sets brand, which both switches in onViewClicked
     * read.
     */
    @Override
    public void configView(Bundle savedInstanceState) {
        // 状态栏样式
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init();

        // Wires the shared title bar before the brand-specific content is filled in.
        initTitleBar();
        // 获取手机品牌信息
        String phoneInfo = android.os.Build.BRAND;
        // The user sees the brand exactly as the system reports it; only the stored copy below is
        // normalized.
        currentPhoneBrandView.setText(phoneInfo);
        //Huawei、Xiaomi、Meizu、Oppo、Vivo、Samsung
        brand = phoneInfo.replaceAll("\\s*", "").toLowerCase();
        // The regex \s* removes every whitespace run and toLowerCase folds case, so a reported
        // brand of "Some Brand" becomes "somebrand"; the click switches compare against these
        // lowercase forms, and any brand they don't list takes their default branch.
        Log.e("++++++++++++++++++","原装:"+phoneInfo+ "   转化后的:"+brand);
        // This is the only place the lock-screen row is made visible, so for every other brand its
        // visibility stays as the layout defines it.
        if ("xiaomi".equals(brand)) {
            lockScreenLayout.setVisibility(View.VISIBLE);
        }

        // Each label is looked up by key from InternationalizationHelper, so the displayed text
        // follows the app's chosen language rather than fixed layout strings.
        phoneTypeTitleView.setText(InternationalizationHelper.getString("Mobile_phone_brands"));
        whyTileView.setText(InternationalizationHelper.getString("Why_keep_2U_running_in_the_background"));
        reasonView.setText(InternationalizationHelper.getString("reason_keep_2u_run"));
        howSetTitle.setText(InternationalizationHelper.getString("How_to_set"));
        selfRunView.setText(InternationalizationHelper.getString("Set_boot"));
        batteryManagerView.setText(InternationalizationHelper.getString("Set_anti-background_cleanup"));
        lockScreenView.setText(InternationalizationHelper.getString("Lock_screen_display"));
        specialDescription.setText(InternationalizationHelper.getString("special_description"));
        autoBootSpecialShowView.setText(InternationalizationHelper.getString("auto_boot_desc"));

        antiClearSpecialShowView.setText(InternationalizationHelper.getString("anti_clear_desc_view"));

    }

    /**
     * Sets up the common title bar: the back icon closes this activity and the title is a
     * localized string.
     */
    private void initTitleBar() {
        findViewById(R.id.iv_common_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_common_title)).setText(InternationalizationHelper.getString("Set_background_running"));
    }

    /**
     * Dispatches first on the tapped row's id and then on the normalized brand. Each vendor case
     * starts its settings screen inside try; any exception, such as the component not existing on
     * this device, falls back to the general Settings screen.
     */
    @OnClick({R.id.battery_manager_layout, R.id.self_run_layout})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.battery_manager_layout:

                //判断手机品牌，获取到不同的跳转Intent
                Intent batteryIntent = new Intent();
                String phoneInfoBattery = brand;
                //Huawei、Xiaomi、Meizu、Oppo、Vivo、Samsung
                switch (phoneInfoBattery) {
                    case "huawei":
                        batteryIntent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                        try {
                            startActivity(batteryIntent);
                        } catch (Exception e) {
                            Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(iSettings);
                        }
                        break;
                    case "xiaomi":
                        batteryIntent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
                        // The same package name is passed under both extra keys so the target
                        // screen can find this app's entry.
                        batteryIntent.putExtra("package_name", MyApplication.getInstance().getPackageName());
                        batteryIntent.putExtra("package_label", MyApplication.getInstance().getPackageName());
                        try {
                            startActivity(batteryIntent);
                        } catch (Exception e) {
                            Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(iSettings);
                        }
                        break;
                    case "meizu":
                        batteryIntent.setComponent(new ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity"));
                        try {
                            startActivity(batteryIntent);
                        } catch (Exception e) {
                            Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(iSettings);
                        }
                        break;
                    case "oppo":
                        batteryIntent.setComponent(new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
                        try {
                            startActivity(batteryIntent);
                        } catch (Exception e) {
                            Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(iSettings);
                        }
                        break;
                    case "vivo":
                        batteryIntent.setComponent(new ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));
                        try {
                            startActivity(batteryIntent);
                        } catch (Exception e) {
                            Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(iSettings);
                        }
                        break;
                    case "samsung":
                        // 三星不跳转，展开或收起文字说明
                        if (batteryExpanded) {
                            // The first tap clears batteryExpanded and shows both views with five
                            // localized lines joined by newlines; the next tap hides them and sets
                            // the flag back, so taps alternate between shown and hidden.
                            batteryExpanded = false;
                            antiClearSpecialShowView.setVisibility(View.VISIBLE);
                            batteryDetailView.setVisibility(View.VISIBLE);
                            // The first line reuses the key run_one, which the self-run detail
                            // text also uses.
                            batteryDetailView.setText(InternationalizationHelper.getString("run_one") + "\n"
                                    + InternationalizationHelper.getString("battery_two") + "\n"
                                    + InternationalizationHelper.getString("battery_three") + "\n"
                                    + InternationalizationHelper.getString("battery_four") + "\n"
                                    + InternationalizationHelper.getString("battery_five"));
                        } else {
                            batteryDetailView.setVisibility(View.GONE);
                            antiClearSpecialShowView.setVisibility(View.GONE);
                            batteryExpanded = true;
                        }
                        break;
                    default:
                        // An unlisted brand goes straight to the general Settings screen, and here
                        // the call is not wrapped in try.
                        Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(iSettings);
                        break;
                }
                break;
            case R.id.self_run_layout:
                // Used by the cases that set an action or component on it; two cases build their
                // own intent instead.
                Intent selfRunIntent = new Intent();
                String phoneInfoSelf = brand;
                //Huawei、Xiaomi、Meizu、Oppo、Vivo、Samsung
                switch (phoneInfoSelf) {
                    case "huawei":
                        // An implicit intent by action only, so the system picks the handling
                        // activity; if none exists, the catch opens general Settings.
                        selfRunIntent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
                        try {
                            startActivity(selfRunIntent);
                        } catch (Exception e) {
                            Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(iSettings);
                        }
                        break;
                    case "xiaomi":
                        selfRunIntent.setAction("miui.intent.action.OP_AUTO_START");
                        selfRunIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        try {
                            startActivity(selfRunIntent);
                        } catch (Exception e) {
                            Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(iSettings);
                        }
                        break;
                    case "meizu":
                        // This case uses its own intent, which carries an action, the default
                        // category and this app's package name as an extra.
                        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("packageName", MyApplication.getInstance().getPackageName());
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(iSettings);
                        }
                        break;
                    case "oppo":
                        // startActivity below attempts whichever component ended up set on
                        // selfRunIntent, and falls back to general Settings on failure.
                        try {
                            selfRunIntent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                        } catch (Exception e) {
                            try {
                                selfRunIntent.setComponent(new ComponentName("com.color.safecenter", "com.color.safecenter.permission.startup.StartupAppListActivity"));
                            } catch (Exception ee) {
                                selfRunIntent.setComponent(ComponentName.unflattenFromString("com.coloros.safecenter/.startupapp.StartupAppListActivity"));
                            }
                        }
                        try {
                            startActivity(selfRunIntent);
                        } catch (Exception e) {
                            Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(iSettings);
                        }
                        break;
                    case "vivo":
                        Intent selfIntent = new Intent();
                        // A separate explicit intent targeting one component; like the other
                        // cases, a launch failure opens general Settings.
                        selfIntent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
                        try {
                            startActivity(selfIntent);
                        } catch (Exception e) {
                            Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(iSettings);
                        }
                        break;
                    case "samsung":
                        // 三星不跳转，展开或收起文字说明
                        if (selfRunExpanded) {
                            // Mirrors the battery toggle: the first tap shows three localized
                            // lines and both views, the next hides them, and selfRunExpanded
                            // records which state comes next.
                            selfRunExpanded = false;
                            autoBootSpecialShowView.setVisibility(View.VISIBLE);
                            runDetailView.setVisibility(View.VISIBLE);
                            runDetailView.setText(InternationalizationHelper.getString("run_one") + "\n"
                                    + InternationalizationHelper.getString("run_two") + "\n"
                                    + InternationalizationHelper.getString("run_three"));
                        } else {
                            autoBootSpecialShowView.setVisibility(View.GONE);
                            runDetailView.setVisibility(View.GONE);
                            selfRunExpanded = true;
                        }
                        break;
                    default:
                        // The general Settings screen is the fallback for any brand not listed
                        // above; if the first launch throws, the same action is tried once more,
                        // and that attempt is not caught.
                        Intent iSettings = new Intent(Settings.ACTION_SETTINGS);
                        try {
                            startActivity(iSettings);
                        } catch (Exception e) {
                            Intent retryIntent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(retryIntent);
                        }
                        break;
                }
                break;
        }
    }

    //锁屏显示功能没有跳转自启动等，只有弹窗提醒用户锁屏显示功能（仅对小米手机）
    @OnClick(R.id.lock_screen_layout)
    public void onViewClicked() {
        //弹窗提醒用户锁屏显示功能
        DialogUtils.showConfirm(this, InternationalizationHelper.getString("JX_Tip"), InternationalizationHelper.getString("Please_open_application_lock_screen_display"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener handed to DialogUtils.showConfirm opens this app's system details
                // page, where the user can change lock-screen display.
                openAppDetailsSettings();
            }
        });
    }

    //点击设置处 - 应用详情
    private void openAppDetailsSettings() {
        // FLAG_ACTIVITY_NEW_TASK lets the settings page start as its own task, separate from this
        // screen's task.
        Intent appIntent = new Intent();
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On API 9 and up, the standard details action takes a URI of the form package:<this app's
        // package name>, built by Uri.fromParts.
        if (Build.VERSION.SDK_INT >= 9) {
            appIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            appIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            appIntent.setAction(Intent.ACTION_VIEW);
            appIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            appIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        // The intent is started whichever branch built it, without a try, so a device with no
        // handler for it throws here.
        startActivity(appIntent);
    }


}
