/*
 * Shows up to nine full-screen images from one server folder in a horizontal pager, opening on the
 * thumbnail the caller picked. onCreate builds one ImageView per name and starts one thread per
 * non-empty name. Each thread runs showImageRunnable, which downloads and decodes through
 * mGetImage. The runnable then posts itself to mHandler, which sets the bitmap on the UI thread.
 * Tapping any image or the pager closes the screen.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ImageDetailActivity extends Activity {
	
	protected final int REFRESH_IMAGE = 0;
	
	ArrayList<String> detailImgName;
	String imgDetailFolderPath;
	int selectThumbIdx;
	
	/**
	 * The field initializer runs when the Activity is constructed on the main thread, so
	 * handleMessage runs there too, where views may be changed.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_IMAGE:
				// msg.obj is the runnable itself, carrying both the decoded bitmap and its target
				// view; a null bitmap leaves that page blank.
				showImageRunnable mObj = (showImageRunnable)msg.obj;
				if (mObj.bm != null) {
					try {
						mObj.imgView.setImageBitmap(mObj.bm);
					} catch (Exception e){}
				}
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_detail);
		
		Bundle b = this.getIntent().getExtras();
		detailImgName = (ArrayList<String>)b.get("detailImgName");
		imgDetailFolderPath = b.getString("imgDetailFolderPath");
		selectThumbIdx = b.getInt("selectThumbIdx", 0);
		
		HorizontalPager container = (HorizontalPager)findViewById(R.id.container_layout);
		// Slot i shows detailImgName.get(i). If the list is shorter, get throws, the catch
		// swallows it, and the page is still added with no image. An empty name instead skips
		// addView, so later pages move down one position.
		for (int i = 0; i < 9; i++) {
			RelativeLayout l = new RelativeLayout(getApplicationContext());
			ImageView iv = new ImageView(getApplicationContext());
			iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			iv.setId(i+10000);
			
			iv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
				
			});
			l.addView(iv);
			
			try{
				if (detailImgName.get(i).compareTo("") == 0)
					continue;
				Thread t = new Thread(new showImageRunnable(iv,detailImgName.get(i)));
				t.start();
			} catch(Exception e){}
			container.addView(l);
		}
		// Opens on the page at selectThumbIdx, which defaults to 0 when the extra is absent.
		container.setCurrentScreen(selectThumbIdx, false);
		
		container.setOnClickListener(new View.OnClickListener() {
			 
	        @Override
	        public void onClick(View v) {
	            finish();
	        }
	    });
	}
	
	class showImageRunnable implements Runnable {
		private String filePath;
		public Bitmap bm;
		public ImageView imgView;
		
		public showImageRunnable(ImageView iv, String fileP) {
			imgView = iv;
			filePath = fileP;
		}
		
		@Override
		public void run() {
			try {
				bm = mGetImage(imgView,filePath);
			} catch(Exception e){}
			
			// The message is sent even when the download failed, because the handler checks bm for
			// null.
			mHandler.obtainMessage(REFRESH_IMAGE,this).sendToTarget();
		}
		
	}
	
	private Bitmap mGetImage(ImageView imgV, String fileP)
	{
		Bitmap returnBm = null;
		try {
			// The image address resource, then a fixed upload path, the folder from the Intent and
			// the file name.
			URL url = new URL(getResources().getString(R.string.image_address) + "upload/booking_unit_img/" + imgDetailFolderPath +"/" + fileP);
			URLConnection conn = url.openConnection();
			conn.connect();
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565; 
			// Sample size 2 halves each side, so a 1200x800 image decodes to 600x400. With RGB_565
			// at 2 bytes a pixel, that is 480,000 bytes.
			options.inSampleSize = 2;
			returnBm = BitmapFactory.decodeStream(bis,null,options); 
			bis.close();
		} catch (Exception e) {
			// Any failure returns null.
			e.printStackTrace();
		}
		return returnBm;
	}
}
