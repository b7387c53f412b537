package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's WeChat login callback Activity, which can't be had here. Plain:
 * the WeChat SDK that would hand it results is not rebuilt.
 */
public class AbsWXCallbackActivity extends Activity {
}
