/*
 * Hosts the shop's H5 pages in one WebView and links them to native storage, the clipboard and
 * WeChat Pay. loadH5 opens either the login page or an auto-login URL built from credentials kept
 * through PrefUtils. The WebViewClient arms a timeout for each page, caches the username and a
 * hashed password read from the login form, replays auto-login when a login page reappears and
 * prefills the username field. Load errors and timeouts go to handlerWeb, which swaps the WebView
 * for the refresh button. Page scripts call JavaScriptObject to log in or out, copy text and start
 * a payment.
 */
package com.main.JFAndroidClient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.main.JFAndroidClient.utils.DataCleanManager;
import com.main.JFAndroidClient.utils.MD5;
import com.main.JFAndroidClient.utils.PrefUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final int CODE_UI_ERROR = 1;
    private static final int CODE_UI_TIMEOUT = 2;
    /**
     * jsCallAndroid rewrites the auto-login name on every login and logout, while __USER_NAME is
     * only filled from the login form and only used to prefill it; the password key only ever
     * holds a hash.
     */
    private static final String __USER_AUTO_LOGIN = "userNameLoginLocal";
    private static final String __USER_NAME = "userNameLocal";
    private static final String __USER_PASSWORD = "userPasswordLocal";
    private WebView web_main;
    private ProgressBar pb;
    private ProgressBar pb_Top;
    private Button btn_refresh;
    /**
     * The activity creates this handler on the main thread; JavaScriptObject posts view work
     * through it because bridge methods run off the main thread.
     */
    private Handler handler = new Handler();

    private IWXAPI api;

    /**
     * Milliseconds a page may take between onPageStarted and onPageFinished before the timeout
     * path runs.
     */
    private long timeout = 10 * 1000;
    /**
     * This timer is recreated on every page start and cancelled on the next start or on finish, so
     * at most one timeout is pending.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //初始化View对象
        initView();
        api = WXAPIFactory.createWXAPI(getApplicationContext(), Constants.APP_ID, false);
        api.registerApp(Constants.APP_ID);

    }

    /**
     * 初始化View对象
     */
    private void initView() {
        web_main = findViewById(R.id.web_main);
        pb = findViewById(R.id.pb);
        pb_Top = findViewById(R.id.pb_Top);
        btn_refresh = findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                web_main.reload();
                System.out.println("点击刷新中.....");
            }
        });
        // Passing false clears FLAG_TRANSLUCENT_STATUS, so the status bar is not translucent over
        // the page.
        setTranslucentStatus(this,false);
        web_main.getSettings().setJavaScriptEnabled(true);
        //注入JAVASCRIPT
        web_main.addJavascriptInterface(new JavaScriptObject(this), "AndroidInterface");
        //设置缓存模式
        web_main.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //加载H5页面
        loadH5();
        //设置WebClient
        setWebClient();
        //设置代理
        setAgent();
        // pb follows each progress value and hides at 100; pb_Top is only ever hidden, here and in
        // jsCallAndroid, and this class never shows it again.
        web_main.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pb.setProgress(newProgress);
                pb_Top.setProgress(newProgress);
                if (newProgress == 100) {
                    pb.setVisibility(View.INVISIBLE);
                    pb_Top.setVisibility(View.INVISIBLE);
                } else {
                    pb.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setAgent() {
        String ua = web_main.getSettings().getUserAgentString();
        web_main.getSettings().setUserAgentString(ua + " _jfAndroid");
    }

    private void loadH5() {
        String userName = PrefUtils.getString(__USER_AUTO_LOGIN, "", this);
        String password = PrefUtils.getString(__USER_PASSWORD, "", this);
        System.out.println("userName长度" + userName.length());
        // The defaults are empty strings, so an empty value means nothing was stored and the H5
        // login page opens instead of auto-login.
        if (userName == null || password == null || userName.length() <= 0 || password.length() <= 0) {
            //在此判断如果没有则登陆
            web_main.loadUrl(Constants.API_LOGIN); //没有输入账号和密码.直接进入H5登陆页面
        } else {
            System.out.println("userName:" + userName);
            StringBuffer urlBuffer = new StringBuffer(Constants.API_AUTO_LOGIN);
            // Stored names keep the JSON quotes that evaluateJavascript returned, so the quotes
            // are stripped before encoding. A name saved as "alice" with quotes and a hash h give
            // API_AUTO_LOGIN?parm1=alice&parm2=h; the hash goes in unencoded, and the final
            // replace removes any quote left in the URL.
            urlBuffer.append("?parm1=").append(Uri.encode(userName.replace("\"", ""))).append("&parm2=").append(password);
            String urlEnd = urlBuffer.toString().replace("\"", "");
            web_main.loadUrl(urlEnd);
        }
    }

    private void setWebClient() {
        web_main.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                System.out.println("onPageStarted" + url);
                //加载超时
                if (timer != null) {
                    timer.cancel();
                }
                // This is a daemon timer; if onPageFinished does not cancel it within timeout, the
                // task posts CODE_UI_TIMEOUT so that handlerWeb does the view work on the main
                // thread.
                timer = new Timer(true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handlerWeb.sendEmptyMessage(CODE_UI_TIMEOUT);
                    }
                }, timeout);
                // On the tologin page both form fields are read through jQuery; evaluateJavascript
                // hands each result to its callback JSON-encoded.
                if (url.endsWith("h5/user/tologin")) {
                    web_main.evaluateJavascript("$('#_username').val()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            //缓存账号
                            if (value.length() > 4) {
                                // The value still carries its JSON quotes, so "abc" in quotes has
                                // length 5 and is cached, while "ab" has length 4 and is not: a
                                // name needs three characters. Both keys get the quoted form,
                                // which onPageFinished inserts as a JavaScript string literal.
                                PrefUtils.putString(__USER_NAME, value,
                                        getApplicationContext());

                                PrefUtils.putString(__USER_AUTO_LOGIN, value,
                                        getApplicationContext());
                                System.out.println("js返回结果" + value);
                                System.out.println(PrefUtils.getString(__USER_NAME, "", getApplicationContext()));
                            }
                        }
                    });
                    web_main.evaluateJavascript("$('#_password').val()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            System.out.println("s长度" + s.length());
                            // An undefined field value is encoded as "null", so nothing is stored
                            // for it.
                            if ("null".equals(s) || s.length() <= 0) {
                                return;
                            } else {
                                // The stored password is MD5(MD5(typed text without quotes) +
                                // MD5(fixed key)); only this hash is kept and later sent as parm2.
                                StringBuffer stringBuffer = new StringBuffer(MD5.getMD5Str(s.replace("\"", "")));
                                String key_md5 = MD5.getMD5Str("PASSWORD_KEY_PLACEHOLDER");
                                stringBuffer.append(key_md5);
                                String userPassword = MD5.getMD5Str(stringBuffer.toString());
                                //缓存结果
                                PrefUtils.putString(__USER_PASSWORD, userPassword,
                                        getApplicationContext());
                            }
                        }
                    });
                } else if (url.indexOf("h5/user/login") != -1) {
                    //从其他页面返回登陆页
                    String userName = PrefUtils.getString(__USER_AUTO_LOGIN, "", getApplicationContext());
                    String password = PrefUtils.getString(__USER_PASSWORD, "", getApplicationContext());
                    // Empty defaults mean there is no saved login, so the login page stays.
                    // Otherwise any URL containing h5/user/login is redirected to the same
                    // auto-login URL that loadH5 builds.
                    if (userName.length() <= 1 || password.length() <= 1) {
                        //在此判断如果没有则登陆
                    } else {

                        System.out.println("userName:" + userName);
                        StringBuffer urlBuffer = new StringBuffer(Constants.API_AUTO_LOGIN);
                        urlBuffer.append("?parm1=").append(Uri.encode(userName.replace("\"", ""))).append("&parm2=").append(password);
                        String urlEnd = urlBuffer.toString().replace("\"", "");
                        web_main.loadUrl(urlEnd);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //加载成功
                if (timer != null) {
                    // A finished page cancels its timeout, and the next two lines undo what
                    // handlerWeb did after an earlier error or timeout.
                    timer.cancel();
                }
                web_main.setVisibility(View.VISIBLE);
                btn_refresh.setVisibility(View.INVISIBLE);
                System.out.println("页面加载完成...");
                // This matches every URL containing login, including tologin and the auto-login
                // path.
                if (url.indexOf("login") != -1) {
                    String userName = PrefUtils.getString(__USER_NAME, "", getApplicationContext());
                    if (userName.length() > 1) {
                        // The cached name keeps its JSON quotes, so a stored value "alice" with
                        // quotes yields $('#_username').val("alice"), which fills the field with a
                        // string literal.
                        String jsUserName = "$('#_username').val(" + userName + ")";
                        System.out.println(jsUserName);
                        web_main.evaluateJavascript(jsUserName, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                handlerWeb.sendEmptyMessage(CODE_UI_ERROR);
                System.out.println("加载失败...");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An errCode found in prefs is passed once to the page's weixinAppPayCall and then
        // removed. onStart also runs each time the activity becomes visible again. %s inserts the
        // value raw, so 0 becomes weixinAppPayCall(0).
        String errCode = PrefUtils.getString("errCode",null,getApplication());
        if (errCode!=null){
            String jsStr = String.format("weixinAppPayCall(%s)",errCode);
            web_main.evaluateJavascript(jsStr,null);
            PrefUtils.remove("errCode",getApplication());
            System.out.println(jsStr);
            System.out.println("微信支付后 回调 JS");
        }

    }

    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    //当点击手机Back键时，点击回退按钮进行回退
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the WebView history first; when no history is left, the process is ended
            // with System.exit instead of just finishing the activity.
            if (web_main.canGoBack()) {
                web_main.goBack();//goBack()表示返回网页的上一页面
                return true;
            } else {
                System.exit(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created on the main thread, so messages sent from the Timer thread are handled there. Both
     * codes hide the WebView and show the refresh button, and a timeout also stops the pending
     * load.
     */
    private Handler handlerWeb = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_UI_ERROR:
                    btn_refresh.setVisibility(View.VISIBLE);
                    web_main.setVisibility(View.INVISIBLE);
                    break;
                case CODE_UI_TIMEOUT:
                    btn_refresh.setVisibility(View.VISIBLE);
                    web_main.setVisibility(View.INVISIBLE);
                    web_main.stopLoading();
                    break;
            }
        }
    };

    /**
     * Page scripts call these methods on a WebView background thread, so any view work has to go
     * through handler.
     */
    public class JavaScriptObject {
        private Context mContext;

        public JavaScriptObject(Context mContext) {
            this.mContext = mContext;
        }

        @JavascriptInterface
        public void androidJsAndroid(String user) {
            System.out.println(user);
        }

        /**
         * The name always replaces the auto-login key. An empty name means logout, which also
         * clears the app cache, all cookies and the stored password hash. removeAllCookies needs
         * API 21, hence the TargetApi annotation.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @JavascriptInterface
        public void jsCallAndroid(String userName) {
            //登陆与退出
            PrefUtils.putString(__USER_AUTO_LOGIN, userName,
                    getApplicationContext());
            if (userName.length() == 0) {
                DataCleanManager.clearAllCache(getApplicationContext());
                //清除cookie
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {

                    }
                });
                cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {

                    }
                });
                PrefUtils.remove(__USER_PASSWORD, MainActivity.this);
            }
            System.out.println("callAndroid 账号:" + userName);
            //界面与WebView只在主线程操作
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pb.setAlpha(1.0f);
                    pb_Top.setVisibility(View.INVISIBLE);
                    if (userName.length() == 0) {
                        web_main.clearCache(true);
                    }
                }
            });
        }

        @JavascriptInterface
        public void jsCallAndroidCopy(String str) {
            // 得到剪贴板管理器
            ClipboardManager myClipboard;
            myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

            ClipData myClip;
            myClip = ClipData.newPlainText("text", str.replace("\"", ""));
            myClipboard.setPrimaryClip(myClip);
        }

        @JavascriptInterface
        public void wxPay(String payInfo) {
            System.out.println("发起微信支付");
            boolean sent = false;
            try {
                // payInfo must be a JSON object with appid, partnerid, prepayid, noncestr,
                // timestamp and sign. A missing key throws JSONException, which is only logged, so
                // neither a request nor the toast follows.
                JSONObject jsonObject = new JSONObject(payInfo);
                System.out.println(jsonObject.toString());
                if (api != null) {
                    PayReq request = new PayReq();
                    request.appId = jsonObject.getString("appid");
                    request.partnerId = jsonObject.getString("partnerid");
                    request.prepayId = jsonObject.getString("prepayid");
                    request.packageValue = "Sign=WXPay";
                    request.nonceStr = jsonObject.getString("noncestr");
                    request.timeStamp = jsonObject.getString("timestamp");
                    request.sign = jsonObject.getString("sign");
                    sent = api.sendReq(request);

                }
                // sent stays false both when api is null and when sendReq returns false, and both
                // cases show the not-installed toast.
                if (!sent) {
                    Toast.makeText(getApplicationContext(), "没有安装微信客户端", Toast.LENGTH_LONG).show();
                }
                System.out.println("支付发起" + sent);


            } catch (JSONException e) {
                e.printStackTrace();
            }
            System.out.println("是否为主线程" + (Looper.myLooper() == Looper.getMainLooper()));
        }


    }


}
