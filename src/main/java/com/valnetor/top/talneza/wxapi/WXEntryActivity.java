/*
 * Subclass of the SDK's WX login callback activity, adding nothing.
 */
package com.valnetor.top.talneza.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
