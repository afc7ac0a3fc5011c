package com.main.JFAndroidClient.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.main.JFAndroidClient.Constants;
import com.main.JFAndroidClient.utils.PrefUtils;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调,结果码缓存为 errCode,由 MainActivity 回传给H5页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(getApplicationContext(), Constants.APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        PrefUtils.putString("errCode", String.valueOf(resp.errCode), getApplicationContext());
        finish();
    }
}
