/*
 * Shows buttons that share a download link through Kakao, WeChat or QQ, and reports a finished
 * share to the server, then stores the point total the server returns. WeChat results arrive
 * through wechat_callback, which this activity receives by placing itself in a static field of
 * WXEntryActivity. QQ results arrive through onActivityResult. Both paths call sendChargePoint,
 * which posts on a new thread and passes the reply to mHandler on the thread that created the
 * activity, where the user's points are updated.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.privelor.cuidaili.wxapi.WXEntryActivity;
import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.util.KakaoParameterException;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareMainActivity extends Activity implements WechatListener
{
	Tencent tencent;
	IWXAPI wxapi;
	KakaoLink kakaoLink;
	KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder;
	MainApplication app;
	/**
	 * Message code that mHandler uses to recognise a reply to the charge request; sendPostRunnable
	 * posts it with the raw response body as obj.
	 */
	final int SEND_SHARE = 1;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler()
	{
		@Override  
        public void handleMessage(Message msg)
		{  
            switch (msg.what)
            {  
		        case SEND_SHARE:
		        {
		        	String str = null;
		        	// obj is null when sendPostDataToInternet failed or got no body, and that case
		        	// falls through to the network-error toast.
		        	if ((msg.obj)instanceof String)
		        		str = (String) msg.obj;
		        	if (str != null)
		        	{
		        		try
					    {
		        			JSONObject resArr = new JSONObject(str);
		        			// A reply that is not JSON, or lacks success or retval, throws
		        			// JSONException and shows the same error toast; a success value other
		        			// than 1 is ignored with no message.
		        			int success = resArr.getInt("success");
		        			if (success == 1 && app.isSignin())
		        			{
		        				// retval is read as an int and stored as its decimal string, so
		        				// 120 becomes "120"; nothing is stored if the user signed out
		        				// while the request was running.
		        				int point = resArr.getInt("retval");
		        				app.setUserPoint("" + point);
		        			}
					    }
					    catch (JSONException e)
					    {
					    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
					    }
		        	}
		        	else
		        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_internet), Toast.LENGTH_LONG).show();
		        	break;
		        }
            }  
        }
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_main);
		app = (MainApplication)getApplicationContext();
		
		// Only writes log output, so it has no effect on the SDK setup that follows.
		getAppKeyHash();
		
		// Stores this instance in WXEntryActivity's static field; onDestroy clears it only while
		// it still points here.
		WXEntryActivity.shareActivity = this;
		tencent = Tencent.createInstance(Constant.QQ_APP_ID, this.getApplicationContext());
		wxapi = WXAPIFactory.createWXAPI(this,Constant.WECHAT_APP_ID,false);
		// Registration is done once here, so each later sendReq in snsWechat uses the same
		// registered app ID.
		wxapi.registerApp(Constant.WECHAT_APP_ID);
		try
		{
			// If the Kakao SDK throws KakaoParameterException, it is ignored and both Kakao fields
			// stay null.
			kakaoLink = KakaoLink.getKakaoLink(getApplicationContext());
			kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
		}
		catch (KakaoParameterException e)
		{
		}
		
		View btnReturn = findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		View btnKakao = findViewById(R.id.btnKakao);
		btnKakao.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sns_kakao();
			}
		});
		View btnWechat = findViewById(R.id.btnWechat);
		btnWechat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				snsWechat();
			}
		});
		View btnQQ = findViewById(R.id.btnQq);
		btnQQ.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				snsQQ();
			}
		});
		
	}
	// Logs the Base64 SHA hash of each signing certificate
	private void getAppKeyHash()
	{
	    try
	    {
	        PackageInfo info = getPackageManager().getPackageInfo(
	                getPackageName(), 
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures)
	        {
	            // "SHA" is the standard Java alias for SHA-1, so each digest is 20 bytes before
	            // encoding.
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	           // With DEFAULT flags the encoded text ends with a line terminator, which is written
	           // to the log as part of the string.
	           String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
	            Log.d("Hash key", keyHash);
	        }
	    }
	    catch (Exception e)
	    {
	        Log.e("name not found", e.toString());
	    }
	}
	
	private String buildTransaction(final String type)
	{
		// A null type gives just the current milliseconds; otherwise the type is used as a prefix,
		// so "image" with 12345 ms gives "image12345".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	private void snsWechat()
	{
	    // The bundled avatar drawable becomes the thumbnail, while the shared content itself is a
	    // webpage object holding the download link.
	    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
	    WXMediaMessage msg = new WXMediaMessage();
	    msg.description = getString(R.string.share_str);
	    msg.setThumbImage(bmp);
    	WXWebpageObject webobj = new WXWebpageObject();
    	webobj.webpageUrl = "http://home.share-site.example/download.php";
    	msg.mediaObject = webobj;

	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    // Two taps at least a millisecond apart get different transaction tags.
	    req.transaction = buildTransaction("image");
	    req.message = msg;
	    wxapi.sendReq(req);
	}
	
	private void snsQQ()
	{
		Bundle params = new Bundle();
		params.putString("title", getString(R.string.app_name));
		params.putString("imageUrl", "http://home.share-site.example/admin/phone_access/avatar.png");
		params.putString("targetUrl", "http://home.share-site.example/download.php");
		params.putString("summary", getString(R.string.share_str));
		params.putString("appName", getString(R.string.app_name));
		// The result of this share is handled in onActivityResult, which checks the returned
		// extras and charges only a completed share.
		tencent.shareToQQ(this, params, new BaseApiListener());
	}

	private void sns_kakao()
	{
		final String profileLink = "回到首页";
		final String profileId = "http://home.share-site.example/download.php";

		try
		{

			// Text, image, web link and app button are added to the builder created in onCreate,
			// and build serialises them into the string that sendMessage sends; 82 by 82 is the
			// image size given to the builder.
			kakaoTalkLinkMessageBuilder.addText(getString(R.string.share_str));
			kakaoTalkLinkMessageBuilder.addImage("http://home.share-site.example/admin/phone_access/avatar.png", 82, 82);
			kakaoTalkLinkMessageBuilder.addWebLink(profileLink, profileId);
			kakaoTalkLinkMessageBuilder.addAppButton("回到应用");

			String linkContents = kakaoTalkLinkMessageBuilder.build();
			kakaoLink.sendMessage(linkContents, this);
		}
		catch (KakaoParameterException e)
		{
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The field is cleared only if it still refers to this instance, so a newer share activity
		// that registered later keeps receiving callbacks.
		if (WXEntryActivity.shareActivity == this)
			WXEntryActivity.shareActivity = null;
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled share may come back with no intent, or one without extras.
		Bundle bundle = data != null ? data.getExtras() : null;

		JSONObject json = new JSONObject();

		// With no extras the key set is empty, so json stays empty and the first getString below
		// throws, which skips the charge.
		Set<String> keys = bundle != null ? bundle.keySet() : new HashSet<String>();
		for (String key : keys)
		{
			try
			{
				// wrap converts each extra to a JSON-compatible value; a key that put rejects is
				// dropped and the loop continues.
				json.put(key, JSONObject.wrap(bundle.get(key)));
			}
			catch (JSONException e)
			{
			}
		}
		try
		{
			// All three extras must be present and match exactly; a missing key throws
			// JSONException, which is only printed, so no points are requested.
			if (json.getString("key_action").equals("action_share") && json.getString("action").equals("shareToQQ") && json.getString("result").equals("complete"))
			{
				sendChargePoint(Constant.QQ_SHARE);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void wechat_callback(int error_code)
	{
		// Only error code 0 counts as a successful WeChat share; every other code is ignored.
		if (error_code == 0)
			sendChargePoint(Constant.WECHAT_SHARE);
	}
	
	void sendChargePoint(int sns_type)
	{
		// The request does blocking network I/O, so it runs on a new thread, and its reply comes
		// back through mHandler.
		Thread t = new Thread(new sendPostRunnable(sns_type));
        t.start();
	}
	class sendPostRunnable implements Runnable
	{
		int sns_type;
    
	    public sendPostRunnable(int type)
	    {
	    	// store parameter for later use
	    	sns_type = type;
	    } 
	    public void run()
	    {      	
	    	String strResult = sendPostDataToInternet(sns_type);
	        // A null result from a failed request is passed as obj, so handleMessage can show the
	        // network-error toast.
	        mHandler.obtainMessage(SEND_SHARE, strResult).sendToTarget(); 
	    }
	}
	private String sendPostDataToInternet(int sns_type)
	{
		String usr_id;
		// A signed-out user is still reported, with an empty usr_id.
		if (app.isSignin())
			usr_id = app.getUserID();
		else
			usr_id = "";
		// The endpoint is the server_address resource with charge_point.php appended directly, so
		// that resource is expected to end with a slash.
		HttpPost httpRequest =new HttpPost(this.getResources().getString(R.string.server_address) + "charge_point.php");
		List <NameValuePair> params=new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("charge_type", "share"));
		params.add(new BasicNameValuePair("usr_id", usr_id));
		params.add(new BasicNameValuePair("sns_type", "" + sns_type));
		try
		{
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null)
			{
				return EntityUtils.toString(resEntity);
			} 
		}
		catch (Exception e)
		{
			e.printStackTrace();
	    }
		// Reached when there is no entity or the request throws; the caller treats null as a
		// network error.
		return null;
	}
}
