/*
 * Stand-in for the WeChat SDK's answer: its error code.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
}
