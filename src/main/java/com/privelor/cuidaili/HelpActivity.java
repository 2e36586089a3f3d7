/*
 * Shows the question-and-answer list fetched from the server when the activity opens. onCreate
 * shows a progress dialog and starts getData. getData posts a request with no form fields on a
 * worker thread and hands the raw reply, or null, to mHandler as GET_DATA. The handler closes the
 * dialog, reads the reply's retval array and inflates one help_item row per entry into
 * layoutContainer.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends Activity {
	private ProgressDialog progressdialog;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject resArr = null;
			String result = null;
			switch (msg.what) {
			case GET_DATA: // 读取数据
				if (msg.obj instanceof String)
					result = (String) msg.obj;
				// A failed request arrives as null; it and a reply that fails parsing show the
				// internet error.
				if (result != null) {
					progressdialog.dismiss();
					try {
						resArr = new JSONObject(result);
						LayoutInflater mInflater = LayoutInflater
								.from(HelpActivity.this);
						FrameLayout help_item;
						LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.layoutContainer);

						// The array is looked up again on each pass. An empty array adds no rows.
						// A missing retval, or a missing field in an entry, throws and shows the
						// internet error, and any rows already added stay on screen.
						for (int i = 0; i < resArr.getJSONArray("retval")
								.length(); i++) {
							help_item = (FrameLayout) mInflater.inflate(
									R.layout.help_item, null);
							TextView lblHelp=(TextView) help_item
									.findViewById(R.id.lblHelp); 
							// Each row reads as id, question and answer. An entry with id "2",
							// question "Q" and answer "A" shows "2. 问：Q" on the first line and
							// "答：A" on the second.
							lblHelp.setText(
									resArr.getJSONArray("retval")
											.getJSONObject(i).getString("id")
											+ ". 问："
											+ resArr.getJSONArray("retval")
													.getJSONObject(i)
													.getString("question")
											+ "\n答："
											+ resArr.getJSONArray("retval")
													.getJSONObject(i)
													.getString("answer"));
							layoutContainer.addView(help_item);

							// Hides the separator line on the last row only. With three entries,
							// it is hidden when i is 2, because 2 + 1 == 3.
							if (i + 1 == resArr.getJSONArray("retval").length())
								help_item.findViewById(R.id.layoutLine)
										.setVisibility(View.INVISIBLE);
						}

					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.err_internet),
								Toast.LENGTH_LONG).show();
					}
				} else {
					progressdialog.dismiss();
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.err_internet),
							Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

	protected static final int GET_DATA = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		findViewById(R.id.btnReturn).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						finish();
					}
				});

		progressdialog = ProgressDialog.show(HelpActivity.this, null,
				getResources().getText(R.string.loading), true);
		// Back can close the dialog, but the worker thread keeps running and its reply still fills
		// the list.
		progressdialog.setCancelable(true);
		Thread t1 = new Thread(new getData());
		t1.start();
	}

	class getData implements Runnable {
		public getData() {
		}

		@Override
		public void run() {
			String result = getDataToInternet();
			mHandler.obtainMessage(GET_DATA, result).sendToTarget();
		}
	}

	/**
	 * Posts with no entity, so the server gets an empty body and returns the whole list.
	 */
	private String getDataToInternet() {
		String http_str = getResources().getString(R.string.server_address)
				+ "get_qa_info.php";

		// 服务器地址
		HttpPost httpRequest = new HttpPost(http_str);

		try {
			// 创建一个客户端来来请求连接
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity resEntity = httpResponse.getEntity();

			if (resEntity != null) {
				// 返回查询结果
				return EntityUtils.toString(resEntity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 联网失败返回null
		return null;
	}

}
