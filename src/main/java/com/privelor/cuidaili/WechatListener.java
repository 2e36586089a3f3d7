package com.privelor.cuidaili;

public interface WechatListener
{
	public void wechhat_callback(int error_code);
}
