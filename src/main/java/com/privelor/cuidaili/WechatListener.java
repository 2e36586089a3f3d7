/*
 * Callback with a WeChat share's error code; ShareMainActivity treats zero as success.
 */
package com.privelor.cuidaili;

public interface WechatListener
{
	public void wechat_callback(int error_code);
}
