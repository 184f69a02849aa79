// Stand-in for the Sigmob ad SDK (com.sigmob.windad), which this build cannot obtain. It serves no
// real ads: it only keeps the settings the app hands it and shows a plain placeholder.
package com.sigmob.windad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class WindAds {
    private static final WindAds SHARED = new WindAds();
    private boolean started;
    private boolean personalized = true;
    private boolean programmatic = true;
    private WindCustomController controller;

    public static WindAds sharedAds() { return SHARED; }

    public void setPersonalizedAdvertisingOn(boolean on) { personalized = on; }
    public void setProgrammaticRecommend(boolean on) { programmatic = on; }
    public void setCustomController(WindCustomController value) { controller = value; }

    /** Starts with an app id and key; blank ones are refused. */
    public synchronized boolean startWithOptions(Context context, WindAdOptions options) {
        started = context != null && options != null && !isBlank(options.getAppId()) && !isBlank(options.getAppKey());
        return started;
    }

    public synchronized boolean isStarted() { return started; }

    /** Shows the SDK's privacy settings as a plain dialog (only over an Activity). */
    public void openPrivacyView(Context context) {
        if (!(context instanceof Activity)) return;
        new AlertDialog.Builder(context)
            .setTitle("广告 SDK 隐私设置")
            .setMessage("个性化广告：" + (personalized ? "已开启" : "已关闭") + "\n程序化推荐：" + (programmatic ? "已开启" : "已关闭")
                + "\n定位：" + allowed(controller == null || controller.isCanUseLocation())
                + "\n传感器：" + allowed(controller == null || controller.isCanUseSensor())
                + "\nAndroid ID：" + allowed(controller == null || controller.isCanUseAndroidId())
                + "\n运营商：" + allowed(controller == null || controller.isCanUsePhoneState())
                + "\n已安装应用列表：" + allowed(controller == null || controller.isCanUseAppList()))
            .setPositiveButton("关闭", null)
            .show();
    }

    private static String allowed(boolean value) { return value ? "允许" : "不采集"; }

    private static boolean isBlank(String value) { return value == null || value.trim().isEmpty(); }
}
