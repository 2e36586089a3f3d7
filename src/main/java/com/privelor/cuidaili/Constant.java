/*
 * Shared app constants: third-party service keys and the integer codes that pick a share channel.
 */
package com.privelor.cuidaili;

public class Constant {
    final public static String BAIDUYUN_API_KEY = "YOUR_BAIDUYUN_API_KEY"; // 百度雲 API key
    final public static String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"; // WeChat 授權碼
    final public static String QQ_APP_ID = "YOUR_QQ_APP_ID"; // QQ AppId
    final static public int QQ_SHARE      = 1;
    final static public int WECHAT_SHARE  = 2;
    final static public int KAKAO_SHARE   = 3;
}
