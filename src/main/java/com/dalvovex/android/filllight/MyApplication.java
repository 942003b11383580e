/*
 * Application subclass that publishes itself through the static app() accessor and installs the
 * CrashHandler on creation; the other fields are session values such as user ids, phone and
 * tokens, held for other code to read and set.
 */
package com.dalvovex.android.filllight;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;

import com.dalvovex.android.filllight.utils.CrashHandler;

import java.util.concurrent.ExecutorService;

public class MyApplication extends Application {

    public static String HOST="http://app.example/diaper/main/";
    public static String action = "com.anxinbao.msg";

    static MyApplication app;
    public String nickname;
    public String uid, sessionId;
    String TAG = "APP";
    public String androidId;
    String phone;
    String accesstoken;
    Handler handler;
    public Intent intent;
    ExecutorService executorService;
    ExecutorService transService;

    public static MyApplication app() {
        return app;
    }

    boolean isLogin;


    public String getAccesstoken() {
        return accesstoken;
    }

    String pushToken;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onCreate() {
        // The instance is stored first, so app() returns it once onCreate has begun.
        app = this;
        CrashHandler.getInstance().init(this);
        super.onCreate();
    }

}
