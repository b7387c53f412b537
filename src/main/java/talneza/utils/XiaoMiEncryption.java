/*
 * Builds an encrypted, URL-safe parameter string from optional device and conversion fields
 * through a Builder whose values are copied into an immutable instance. Calling toString runs the
 * whole pipeline: URL-encode and join the non-blank fields, MD5-sign them with signKey, append the
 * signature, XOR the result with encryptKey, Base64-encode it, then URL-encode it again. The
 * intermediate stages are kept in mutable fields that each call overwrites.
 */
package talneza.utils;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 关联用户的信息数据(imei、oaid、ua、ip、TimeStamp)加密：
 * 1、把各个非空参数按照urlencode方式编码，拼接成param=value字符串，用&连接，
 * 比如 imei=${imei}&oaid=${oaid}&conv_time=${convTime}&client_ip=${clientIp}&ua=${ua}
 * 2、对 signKey&urlencode(步骤1的字符串) 做MD5签名生成sign
 * 3、data=步骤1的字符串&sign=${sign}，以encryptKey按一个个字符与其异或后（^），
 * 再使用base64进行编码，最后对base64编码数据用urlencoding编码，
 * 即加密流程为：明文--异或--base64编码--urlencoding编码。
 */
public class XiaoMiEncryption {

    private final static String TAG = "【XiaoMiEncryption】";

    private final String imei;
    private final String oaid;
    private final String ua;
    private final String clientIp;
    private final String convTime;
    private final String signKey;
    private final String encryptKey;

    /**
     * These intermediate results start out null and are only filled in by toString, so they
     * reflect the most recent call.
     */
    private String queryString;
    private String property;
    private String signature;
    //明文数据
    private String baseData;

    // 构造函数是私有的
    private XiaoMiEncryption(Builder builder) {
        this.imei = builder.imei;
        this.oaid = builder.oaid;
        this.ua = builder.ua;
        this.clientIp = builder.clientIp;
        this.convTime = builder.convTime;
        this.signKey = builder.signKey;
        this.encryptKey = builder.encryptKey;
    }

    /**
     * The encrypted result is returned from toString instead of a readable description, so string
     * concatenation or logging of the object also runs the pipeline.
     */
    @Override
    public String toString() {
        //进行编码运算
        List<String> arrays = new ArrayList<>();
        // Fields are appended in the fixed order imei, oaid, conv_time, client_ip, ua, whatever
        // order the Builder setters were called in. Null, empty or whitespace-only values are left
        // out, so setting only oaid and ua yields "oaid=…&ua=…". The signature is computed over
        // this order.
        if (StringUtils.isNotBlank(imei)) {
            arrays.add("imei=" + encode(imei));
        }
        if (StringUtils.isNotBlank(oaid)) {
            arrays.add("oaid=" + encode(oaid));
        }
        if (StringUtils.isNotBlank(convTime)) {
            arrays.add("conv_time=" + encode(convTime));
        }
        if (StringUtils.isNotBlank(clientIp)) {
            arrays.add("client_ip=" + encode(clientIp));
        }
        if (StringUtils.isNotBlank(ua)) {
            arrays.add("ua=" + encode(ua));
        }

        //取出queryString
        queryString = String.join("&", arrays);
        //取出property
        property = signKey + '&' + encode(queryString);
        //取出signature
        signature = getMd5Digest(property);
        //取出baseData明文数据
        baseData = queryString + "&sign=" + signature;
        //取出finalInfo加密密文
        String finalInfo = encode(StringUtils.defaultString(encrypt(baseData, encryptKey)));

        Log.i(TAG, "queryString:" + queryString);
        Log.i(TAG, "signature:" + signature);
        Log.i(TAG, "baseData: " + baseData);
        Log.i(TAG, "finalInfo:" + finalInfo);

        return finalInfo;
    }

    /**
     * If the UTF-8 encoding were unavailable, the literal text "null" would be returned and go
     * into the signed and encrypted output.
     */
    private String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, or an empty string on any exception.
     */
    private static String getMd5Digest(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes("UTF-8"));
            byte[] byteData = md.digest();
            BigInteger bi = new BigInteger(1, byteData);
            // The positive BigInteger drops leading zero bytes, so the output is zero-padded to 32
            // hex digits. For example, a digest starting with byte 0x0a still yields a string that
            // starts with "0a".
            return String.format("%1$032x", bi);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null when either the data or the key is empty, or when any exception occurs.
     * toString turns that null into an empty string before URL-encoding.
     */
    private static String encrypt(String originalData, String key) {
        String strResult = null;
        try {
            if (!StringUtils.isEmpty(originalData) && !StringUtils.isEmpty(key)) {
                //把 输入 字符串转换成字符数组
                char[] keyChars = key.toCharArray();
                char[] dataChars = originalData.toCharArray();
                // Each char is XORed with the key char at the same index, with the key reused from
                // its start. With a 3-char key, data index 5 uses key char 2. Only the low byte of
                // each result is kept.
                byte[] currBytes = new byte[dataChars.length];
                for (int i = 0; i < dataChars.length; i++) {
                    //注意秘钥长度不够，需要循环取值
                    currBytes[i] = (byte) ((dataChars[i] ^ keyChars[i % keyChars.length]) & 0xff);
                }
                // NO_WRAP keeps the Base64 text on a single line, with no newline characters,
                // before it is URL-encoded.
                strResult = Base64.encodeToString(currBytes, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            return null;
        }
        return strResult;
    }

    /**
     * The setters store values as given and return the builder so calls can be chained.
     */
    public static class Builder {
        String imei;
        String oaid;
        String ua;
        String clientIp;
        String convTime;
        String signKey;
        String encryptKey;

        public Builder setImei(String imei) {
            this.imei = imei;
            return this;
        }

        public Builder setOaid(String oaid) {
            this.oaid = oaid;
            return this;
        }

        public Builder setUa(String ua) {
            this.ua = ua;
            return this;
        }

        public Builder setClientIp(String clientIp) {
            this.clientIp = clientIp;
            return this;
        }

        public Builder setConvTime(String convTime) {
            this.convTime = convTime;
            return this;
        }

        public Builder setSignKey(String signKey) {
            this.signKey = signKey;
            return this;
        }

        public Builder setEncryptKey(String encryptKey) {
            this.encryptKey = encryptKey;
            return this;
        }

        /**
         * No field is validated here. Missing keys only show up later as a "null" signKey prefix
         * or an empty ciphertext.
         */
        public XiaoMiEncryption build() {
            return new XiaoMiEncryption(this);
        }
    }

}
