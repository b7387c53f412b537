package io.dcloud.feature.payment.weixin;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's WeChat payment callback Activity, which can't be had here.
 * Plain: the WeChat SDK that would hand it results is not rebuilt.
 */
public class AbsWXPayCallbackActivity extends Activity {
}
