/*
 * Shows a fading splash screen while asking the server for the newest version, then offers an
 * update or opens MainActivity. checkVersion sends a signed request asynchronously. Its OkHttp
 * callback stores the reply in fields, pads the wait to TIME_START and sends one code to mHandler,
 * which runs showUpdateDialog or enterHome on the main thread. The dialog sends the user to an
 * app-store app or, when that cannot start, to mAddr in a browser; onActivityResult then exits or
 * goes home.
 */
package com.main.JFAndroidClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.main.JFAndroidClient.utils.MD5;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    private static final int CODE_UPDATE_DIALOG = 1;
    private static final int CODE_ENTER_HOME = 2;
    /**
     * In milliseconds, this is both the fade-in length and the shortest time the splash stays up.
     */
    private static int TIME_START = 1500;
    private RelativeLayout rl_root;
    /**
     * Written on the OkHttp thread in onResponse and read by showUpdateDialog and downloadInWeb
     * after mHandler delivers the message.
     */
    private String mVersion;
    private String mAddr;
    private String mUpdateNotes;
    private boolean mIsForceUpdate;

    /**
     * Set to true once the store intent has started, so a non-forced update goes on to
     * MainActivity when the store activity returns.
     */
    private boolean isEnterHome;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_UPDATE_DIALOG:
                    showUpdateDialog();
                    break;
                case CODE_ENTER_HOME:
                    enterHome();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        rl_root = findViewById(R.id.rl_root);

        // The request is asynchronous, so it runs while the animation plays.
        checkVersion();
        AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
        animation.setDuration(TIME_START);
        rl_root.startAnimation(animation);
    }

    /**
     * 包管理器
     */
    private PackageInfo getPackageInfo() {
        PackageManager pm = getApplicationContext().getPackageManager();
        PackageInfo pi = null;
        try {
            // Returns null if this package cannot be looked up.
            pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * 向服务器获取最新版本信息.校验本地版本与服务器版本
     */
    private void checkVersion() {
        final long timeStart = System.currentTimeMillis();
        String timestamp = getTime();
        //签名信息
        final String sign = "ANDROID" + timestamp +
                Constants.MD5_KEY;
        String signMd5 = MD5.getMD5Str(sign);
        System.out.println("signMd5--" + signMd5);
        // Connect and read are each limited to 5 seconds; past them, onFailure takes the user
        // straight to MainActivity.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS) //连接超时时间
                .readTimeout(5, TimeUnit.SECONDS)    //读数据超时时间
                .build();
        //设置请求参数
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.API_VERSION).newBuilder();
        urlBuilder.addQueryParameter("platform", "ANDROID");
        urlBuilder.addQueryParameter("signature", signMd5);
        urlBuilder.addQueryParameter("timestamp", timestamp);
        String url = urlBuilder.build().toString();

        Request request = new Request.Builder().url(url).build();

        // One message is filled in whichever callback runs, and it is sent exactly once.
        final Message msg = Message.obtain();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println(e);
                msg.what = CODE_ENTER_HOME;

                // Pads the splash to TIME_START: a failure after 400 ms sleeps 1100 ms more on the
                // callback thread, while one after 2000 ms sends at once.
                long timeEnd = System.currentTimeMillis();
                long timeUsed = timeEnd - timeStart;
                try {
                    if (timeUsed < TIME_START) {
                        Thread.sleep(TIME_START - timeUsed);
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);
                    // A body that is not JSON, such as an error page, or one that lacks any of
                    // these keys throws JSONException and falls back to entering home.
                    mIsForceUpdate = jsonObject.getBoolean("isForceUpdate");
                    mVersion = jsonObject.getString("version");
                    mAddr = jsonObject.getString("addr");
                    mUpdateNotes = jsonObject.getString("context");

                    System.out.println("本地版本" + getVersionName());
                    System.out.println("服务器app版本" + mVersion);
                    System.out.println("apk地址" + mAddr);
                    System.out.println("是否强制更新:" + mIsForceUpdate);
                    // A positive result means the server version is newer: server 1.10 against
                    // local 1.9 compares 10 with 9 and gives 1, so the dialog is shown.
                    if (compareVersion(mVersion, getVersionName()) >= 1) {
                        msg.what = CODE_UPDATE_DIALOG;
                    } else {
                        msg.what = CODE_ENTER_HOME;
                        System.out.println("版本对比结果" + (compareVersion(mVersion, getVersionName())));
                    }
                } catch (JSONException | IOException e) {
                    System.out.println("请求错误");
                    e.printStackTrace();
                    msg.what = CODE_ENTER_HOME;
                } finally {


                    // finally runs after both the success and the error paths, so each gets the
                    // same padding and the single send.
                    long timeEnd = System.currentTimeMillis();
                    long timeUsed = timeEnd - timeStart;
                    try {
                        if (timeUsed < TIME_START) {
                            Thread.sleep(TIME_START - timeUsed);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendMessage(msg);
                }
            }
        });


    }


    /**
     * 显示升级界面
     */
    protected void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("发现新版本:"+mVersion);
        builder.setMessage(mUpdateNotes);
        //是否强制更新
        if (mIsForceUpdate) {
            //强制更新 此时停止主页面 并跳转到应用市场进行更新
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.exit(0);
                }
            });
            builder.setPositiveButton("立即更新",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadAPKinQQ();
                }
            });
        }else{
            builder.setPositiveButton("立即更新",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadAPKinQQ();
                }
            });
            builder.setNegativeButton("以后再说",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.out.println("取消更新");
                    //跳转到主页面
                    enterHome();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //跳转到主页面
                    enterHome();
                }
            });
        }
        builder.show();

    }

    private void downloadAPKinQQ(){
        try {
            // Opens this app's store page through one specific store package; if that package is
            // absent, startActivityForResult throws and the browser download of mAddr is used
            // instead.
            String mAddress = "market://details?id="+getPackageName();  //跳到QQ下载
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setPackage("com.tencent.android.qqdownloader");
            marketIntent.setData(Uri.parse(mAddress));
            startActivityForResult(marketIntent, 0);
            isEnterHome = true;
        } catch (Exception e2) {
            isEnterHome = false;
            downloadInWeb();
        }
    }

    /**
     * 在浏览器中打开服务器返回的apk地址下载
     */
    private void downloadInWeb() {
        Uri uri = Uri.parse(mAddr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK starts the browser in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 当从应用程序更新页面返回首页
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //强制更新在应用市场下载 返回后退出
        if (mIsForceUpdate) {
        System.exit(0);
        }else{
            if (isEnterHome){
                enterHome();
            }else{
                System.exit(0);
            }
        }
    }

    /**
     * 进入首页
     */
    private void enterHome() {
        // finish removes the splash from the back stack, so Back in MainActivity does not return
        // here.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        //回收该Activity占用的资源
        finish();
    }


    /**
     * 获取本地包版本名称
     */
    private String getVersionName() {
        return getPackageInfo().versionName;
    }


    /**
     * 获取本地包版本号
     */
    private int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    /**
     * 逐段比较版本号, 数字段按数值比较(1.10 比 1.9 新), 其余按字符串比较
     */
    private static int compareVersion(String v1, String v2) {
        // Missing segments count as "0", so 1.2 equals 1.2.0. Only segments of 1 to 9 digits are
        // parsed, which always fits an int. String.compareTo can return values beyond ±1, which is
        // why callers test the sign rather than equality with 1.
        String[] a = v1.split("\\."), b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
            int result = x.matches("\\d{1,9}") && y.matches("\\d{1,9}")
                    ? Integer.compare(Integer.parseInt(x), Integer.parseInt(y)) : x.compareTo(y);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * 当前时间 年月日时分秒
     */
    private String getTime() {
        // Returns local time as a 14-digit yyyyMMddHHmmss string, used both as the timestamp
        // parameter and inside the signature.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date();//获取当前时间
        String time = formatter.format(curDate);
        System.out.println(time);
        return time;
    }
}
