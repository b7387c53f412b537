/*
 * Subclass of the SDK's WX payment callback activity, adding nothing.
 */
package com.valnetor.top.talneza.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
