/*
 * Shows the user's bookmarks as a paged column of inflated rows, loaded from the server by user id
 * together with position data. Each network call runs on a plain worker thread and posts its
 * result to mHandler, which parses the JSON and updates views on the UI thread. list_count is both
 * the server offset and the base for row view ids, so rows, itemArray entries and view ids stay in
 * the same order. Deleting a bookmark posts to the server, then clears the list and reloads from
 * offset zero. Returning from a detail screen refreshes that row's counters.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkActivity extends Activity {
	
    /**
     * Message codes for mHandler: a page loaded, an image fetched, a delete answered, and one
     * row's counters refreshed.
     */
    final int REFRESH_DATA = 1;
    final int REFRESH_IMAGE = 2;
    final int REFRESH_DELETE = 3;
    final int GET_STATE = 4;

    /**
     * Every bookmark loaded so far, in display order; a row's index here equals its view id minus
     * 196608.
     */
    ArrayList<JSONObject> itemArray;
    /**
     * Holds only the page from the most recent load; show_unit builds rows from it.
     */
    ArrayList<JSONObject> load_itemArray;
    
    private LinearLayout layoutContainer;
    ProgressDialog progressdialog;
    MainApplication app;
    /**
     * Number of rows already shown; it is sent as the server offset and added to each new row's
     * id.
     */
    int list_count = 0;
    /**
     * Page size sent to the server; a returned page with fewer items hides the more button.
     */
    final int count_per_page = 7;
    
    @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
       // Runs on the UI thread that created the handler, so every view and itemArray update from
       // the worker threads goes through here.
       public void handleMessage(Message msg){
          switch(msg.what){
     	       case REFRESH_DATA:		    	   
		    	   String result = null;
		    	   // A failed request posts null, which fails this check and leads to the error
		    	   // toast below.
		    	   if(msg.obj instanceof String) {
				  	  result = (String)msg.obj;
				   }
		    	   if(result != null) {
		    		   try {
		    			   JSONObject resArr = new JSONObject(result);
		    			   // When success is not 1, the dialog is dismissed with no rows added and
		    			   // no toast.
		    			   if(resArr.getInt("success") == 1) {
		    				   JSONArray retvalArray = resArr.getJSONObject("retval").getJSONArray("bookmark_list");
		    				   load_itemArray.clear();
		    				   for(int i = 0; i < retvalArray.length(); i++) {
		    					   load_itemArray.add(retvalArray.getJSONObject(i));
		    				   }
		    				   // The new page is appended, so earlier rows keep their itemArray
		    				   // indexes.
		    				   itemArray.addAll(load_itemArray);
		    				   show_unit();
		    			   }
		    		   } catch(JSONException e) {
		    			   Toast.makeText(BookmarkActivity.this, R.string.err_internet, Toast.LENGTH_SHORT).show();
		    		   }
		    	   } else {
		    		   Toast.makeText(BookmarkActivity.this, R.string.err_internet, Toast.LENGTH_SHORT).show();
		    	   }
		    	   // Dismissed after every outcome of the load.
		    	   progressdialog.dismiss();
		    	   break;
     	       case REFRESH_IMAGE:  /* load image */
     	    	  // The runnable itself is the payload and carries both the target view and the
     	    	  // decoded bitmap.
     	    	  showImageRunnable mObj = (showImageRunnable)msg.obj;
     	    	  // mGetImage returns null on a bad URL or a read failure, and then the row keeps
     	    	  // its current image.
     	    	  if(mObj.bm != null) {
     	    		  mObj.imgView.setImageBitmap(mObj.bm);
     	    	  }	    	   
     	    	  break;
     	       case REFRESH_DELETE: /* delete the unit */
     	    	  String result1 = null;
		    	   if(msg.obj instanceof String) {
				  	  result1 = (String)msg.obj;
				   }
		    	   if(result1 != null) {
		    		   progressdialog.dismiss();
		    		   try {
		    			   JSONObject resArr = new JSONObject(result1);
		    			   // On success the whole list is rebuilt from the first page, because
		    			   // removing one row would shift every later id and index.
		    			   if(resArr.getInt("success") == 1) {
		    				   layoutContainer.removeAllViews();
		    				   // Reset before load_unit so the request asks for offset zero and
		    				   // the new ids start at index zero.
		    				   list_count = 0;
		    				   itemArray.clear();
		    				   load_unit();
		    			   } else {
		    				   Toast.makeText(BookmarkActivity.this, R.string.err_internet, Toast.LENGTH_SHORT).show();
		    			   }
		    		   } catch(JSONException e) {
		    			   Toast.makeText(BookmarkActivity.this, R.string.err_internet, Toast.LENGTH_SHORT).show();
		    		   }
		    	   } else {
		    		   progressdialog.dismiss();
		    		   Toast.makeText(BookmarkActivity.this, R.string.err_internet, Toast.LENGTH_SHORT).show();
		    	   }
		    	   break;
     	       case GET_STATE: {
     	    	   // The row index; getStateRunnable has already written the fresh counts into
     	    	   // this itemArray entry, or left the old ones if its request failed.
     	    	   int resIdx = (Integer)msg.obj;
     	    	   JSONObject resInfo = itemArray.get(resIdx);
     	    	   // Uses the same id scheme as show_unit; for example, index 4 is found under id
     	    	   // 4 + 196608.
     	    	   View resItem = layoutContainer.findViewById(resIdx + 196608);
    			   TextView lblReviewNum = (TextView)resItem.findViewWithTag("lblReviewNum");
    			   try {
    				   lblReviewNum.setText(resInfo.getString("review_count"));
    			   } catch(JSONException e) {}
    			   TextView lblRecommendNum = (TextView)resItem.findViewWithTag("lblRecommendNum");
    			   try {
    				   lblRecommendNum.setText(resInfo.getString("recommend_count"));
    			   } catch(JSONException e) {}
    			   TextView lblClickNum = (TextView)resItem.findViewWithTag("lblClickNum");
    			   try {
    				   lblClickNum.setText(resInfo.getString("click_count"));
    			   } catch(JSONException e) {}
     	    	   break;
     	       }
          }
       }
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);	
        // The app object supplies the user id, the coordinates and the request codes used below.
        app = (MainApplication)getApplicationContext();
        
        layoutContainer = (LinearLayout) findViewById(R.id.layoutItemListContainer);
        View returnView = findViewById(R.id.btnReturn);
        returnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        Button morelist_btn = (Button)findViewById(R.id.btnMoreItemList);
        morelist_btn.setOnClickListener(new View.OnClickListener() {  	 
   		  @Override
		  public void onClick(View v) {
	    	  // Requests the next page, starting at the current list_count offset.
	    	  load_unit();
		  }
		});
        itemArray = new ArrayList<JSONObject>();
        load_itemArray = new ArrayList<JSONObject>();
        // First page load; both lists must exist before this call, because the handler fills them.
        load_unit();
    }
	
    /**
     * Opens the detail screen for a unit_type 1 row and passes the full JSON text, its folder and
     * its index; the index comes back in the result so onActivityResult can refresh this row.
     */
    public void showRestaurantActivity(int resCurIndex) {
		Intent intent = new Intent(BookmarkActivity.this, RestaurantDetailActivity.class);
		intent.putExtra("resInfo", itemArray.get(resCurIndex).toString());
		try {
			intent.putExtra("folder", itemArray.get(resCurIndex).getString("folder"));
		} catch(JSONException e) {
			e.printStackTrace();
		}   	    
		intent.putExtra("resIdx", resCurIndex);
		BookmarkActivity.this.startActivityForResult(intent, app.RESTDETAIL_ACTIVITY);
    }

    /**
     * Opens the detail screen for any other unit_type and passes only its id and index; if the id
     * is missing, the screen starts without it.
     */
    public void showHotelActivity(int hotelCurIndex) {
    	Intent intent = new Intent(BookmarkActivity.this, HotelDetailActivity.class);  	  
        try {
        	intent.putExtra("hotel_id", itemArray.get(hotelCurIndex).getString("id"));
 	   	} catch(JSONException e) {}
        intent.putExtra("hotelIdx", hotelCurIndex);
        BookmarkActivity.this.startActivityForResult(intent, app.HOTELDETAIL_ACTIVITY);    		
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data);	     
    	// Only a RESULT_OK return triggers a refresh; the counters are fetched on a worker thread
    	// and applied in GET_STATE.
    	if(requestCode == app.RESTDETAIL_ACTIVITY) {
    		if(resultCode == RESULT_OK) {
    	   	  	// The index put into the intent at launch and sent back by the detail activity.
    	   	  	int resIdx = data.getExtras().getInt("resIdx");
    	   	  	try {
    	   	  		Thread t = new Thread(new getStateRunnable(resIdx, itemArray.get(resIdx).getString("id")));
    	   	  		t.start();
     	        } catch(JSONException e) {
     	    	  	e.printStackTrace();
     	        }
    		}
    	} else if(requestCode == app.HOTELDETAIL_ACTIVITY) {
    		if(resultCode == RESULT_OK) {
    			int hotelIdx = data.getExtras().getInt("hotelIdx");
        	    try {
        	    	Thread t = new Thread(new getStateRunnable(hotelIdx, itemArray.get(hotelIdx).getString("id")));
        	    	t.start();
     	   		} catch(JSONException e) {
     	   			e.printStackTrace();
     	        }
    		}
    	}
    }

    private void load_unit() {
		// Ids of -1 passed below select the page-load request in sendPostDataToInternet.
		progressdialog = ProgressDialog.show(BookmarkActivity.this, null, getResources().getText(R.string.loading), true);   
	    // Cancelable so the user can close the spinner; the request thread keeps running, and the
	    // handler still dismisses the dialog.
	    progressdialog.setCancelable(true);
	    Thread t = new Thread(new sendPostRunnable(-1, -1));
	    t.start();
    }
    
    /**
     * Builds one row per item in the last loaded page, appends it below the rows already shown,
     * then sets the more button from the page size. Example: with list_count 7, item i = 2 gets id
     * 196608 + 9, which matches itemArray index 9.
     */
    private void show_unit() {
    	int count = load_itemArray.size();
    	boolean moreBtnShowFlag;
    	// Example: a page of 5 with count_per_page 7 hides the button, while a full page of 7
    	// shows it even if the next page turns out empty.
    	if(count < count_per_page) {
    		moreBtnShowFlag = false;
    	} else {
    		moreBtnShowFlag = true;
    	}
    	for(int i = 0; i < count; i++) {
			View item_layout = View.inflate(BookmarkActivity.this, R.layout.bookmark_item, null);       	
	    	
	    	// Subtracting the offset from this id gives the row's itemArray index, which the click
	    	// handler and GET_STATE rely on.
	    	item_layout.setId(i + 196608 + list_count);
	    	layoutContainer.addView(item_layout);
	    	
	    	JSONObject itemInfo = load_itemArray.get(i);
	    	String folder = "";

	    	try {
	    		// If unit_type, folder or id is missing, this block stops here: the row gets no
	    		// click or delete handling and no name, but the fields below are still filled.
	    		final int unit_type = itemInfo.getInt("unit_type");
	    		folder = itemInfo.getString("folder");
				// unit_type 1 opens the restaurant screen; any other value opens the hotel screen.
				item_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(unit_type == 1) {
							int resCurIndex = v.getId() - 196608;
							showRestaurantActivity(resCurIndex);
						} else {
							int hotelCurIndex = v.getId() - 196608;
							showHotelActivity(hotelCurIndex);
				        }
					}
				});
				
	    		// Darkens the delete button while it is pressed and clears the tint on release or
	    		// cancel; returning false lets the click listener still fire.
	    		item_layout.findViewById(R.id.btnDelete).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(v.getId() == R.id.btnDelete) {
							switch(event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									v.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(0x64, 0, 0, 0), PorterDuff.Mode.SRC_ATOP));
									break;
						        case MotionEvent.ACTION_UP:
						        case MotionEvent.ACTION_CANCEL:
						        	v.getBackground().clearColorFilter();
						        	break;
							}
						}
						return false;
					}
				});
				
	    		final int unit_id = itemInfo.getInt("id");
		    	// Posts a delete for this unit and its type; the reply comes back as
		    	// REFRESH_DELETE.
		    	item_layout.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {				
				  	  	progressdialog = ProgressDialog.show(BookmarkActivity.this, null, getResources().getText(R.string.loading), true);   
					    progressdialog.setCancelable(true);
					    Thread t = new Thread(new sendPostRunnable(unit_id, unit_type));
					    t.start();
					}
				});
		    	
		    	TextView lblName = (TextView) item_layout.findViewWithTag("lblName");
		    	TextView lblKorName = (TextView) item_layout.findViewWithTag("lblKorName");
		    	if(unit_type == 1) {		  
			    	try {
			    		lblName.setText(itemInfo.getString("chn_name"));
			    	} catch(JSONException e) {}
			    	try {
			    		// Only unit_type 1 rows show the second name, in parentheses; other rows
			    		// hide the label but keep its space.
			    		lblKorName.setText("(" + itemInfo.getString("kor_name")  + ")");
			    	} catch(JSONException e) {}
		    	} else {
		    		try {
			    		lblName.setText(itemInfo.getString("name"));
			    	} catch(JSONException e) {}
		    		lblKorName.setVisibility(View.INVISIBLE);
		        }
	    	} catch(JSONException e) {
	    		e.printStackTrace();
	    	}
	    	
	    	TextView lblDistance = (TextView) item_layout.findViewWithTag("lblDistance");
	    	try {
	    		// Example: a distance of 2345 becomes 2.345 and is shown as "2.3km"; a missing
	    		// value shows "-".
	    		double distance = itemInfo.getDouble("distance") / 1000.0; //convert to km
	    		lblDistance.setText(String.format("%.1f", distance) + "km");
	    	} catch(JSONException e) {
	    		lblDistance.setText("-");
	    	}
	    	TextView lblReviewNum = (TextView) item_layout.findViewWithTag("lblReviewNum");
	    	try {
	    		lblReviewNum.setText(itemInfo.getString("review_count"));
	    	} catch(JSONException e) {}
	    	TextView lblRecommendNum = (TextView) item_layout.findViewWithTag("lblRecommendNum");
	    	try {
	    		lblRecommendNum.setText(itemInfo.getString("recommend_count"));
	    	} catch(JSONException e) {}
	    	TextView lblClickNum = (TextView) item_layout.findViewWithTag("lblClickNum");
	    	try {
	    		lblClickNum.setText(itemInfo.getString("click_count"));
	    	} catch(JSONException e) {}
	    	TextView lblLocation = (TextView) item_layout.findViewWithTag("lblLocation");
	    	try {
	    		lblLocation.setText(load_itemArray.get(i).getString("address"));
	    	} catch(JSONException e) {}
	    	
	    	ImageView imgRes = (ImageView) item_layout.findViewWithTag("imgRes");
	    	try {
	    		// Each row fetches its image on its own thread; folder is empty if the outer block
	    		// failed before reading it.
	    		new Thread(new showImageRunnable(imgRes, folder, itemInfo.getString("image_path"), itemInfo.getInt("unit_type"))).start();
	    	} catch(JSONException e) {
	    		e.printStackTrace();
	    	}
    	}
    	// Added only after the loop, so every row in this page used the previous offset for its
    	// id.
    	list_count += count;
    	
		View addbutton_layout = findViewById(R.id.addbutton_layout);
		addbutton_layout.setVisibility(moreBtnShowFlag ? View.VISIBLE : View.INVISIBLE);
    }
    
	/**
	 * Posts form fields to the given server path and returns the response body, or null if there
	 * is no body or any exception is thrown.
	 */
	private String callServerAPI(String url, List <NameValuePair>params) {		
		HttpPost httpRequest = new HttpPost(getResources().getString(R.string.server_address) + url); 
		try {  
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));   	 
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 
            HttpEntity resEntity = httpResponse.getEntity();
            if(resEntity != null) {
            	return EntityUtils.toString(resEntity);
            }
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    
    /**
     * A res_id of -1 requests a page of bookmarks at offset list_count with the user's
     * coordinates; any other value asks set_bookmark.php to set that unit's bookmark state to 0.
     * Returns the body, or null in the same cases as callServerAPI.
     */
    private String sendPostDataToInternet(int res_id, int type) {
    	HttpPost httpRequest;
		//add parameters
    	List <NameValuePair>params = new ArrayList<NameValuePair>(1);  
    	params.add(new BasicNameValuePair("usr_id", app.getUserID()));
		if(res_id == -1) {  /* load or reload */
			httpRequest = new HttpPost(getResources().getString(R.string.server_address) + "get_bookmark_info.php");
			params.add(new BasicNameValuePair("list_count", "" + list_count));
			params.add(new BasicNameValuePair("count_per_page", "" + count_per_page));
			// have_pos is 1 only when both coordinates are nonzero; the raw coordinates are sent
			// either way.
			if(app.longitude != 0 && app.latitude != 0) { /* have location data */
				params.add(new BasicNameValuePair("have_pos", "1"));
			} else {
				params.add(new BasicNameValuePair("have_pos", "0"));
			}
			params.add(new BasicNameValuePair("longitude", "" + app.longitude));
			params.add(new BasicNameValuePair("latitude", "" + app.latitude));
		} else { /* delete */
			httpRequest = new HttpPost(getResources().getString(R.string.server_address) + "set_bookmark.php");
			params.add(new BasicNameValuePair("unit_id", "" + res_id));
			params.add(new BasicNameValuePair("type", "" + type));
			params.add(new BasicNameValuePair("state", "0"));
		}
		try {  
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));   	 
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 
            HttpEntity resEntity = httpResponse.getEntity();
            if(resEntity != null) {
            	return EntityUtils.toString(resEntity);
            }
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * Builds the image URL from the image server, a directory chosen by type, the folder and the
     * file name, then decodes the stream; returns null on failure.
     */
    private Bitmap mGetImage(String imgPath, String fileP, int type) {
    	URL url;
    	Bitmap returnBm = null;
    	try
    	{
    	    // Type 1 images live under res_img and all other types under booking_unit_img.
    	    if(type == 1) {
    	    	url = new URL(getResources().getString(R.string.image_address) + "upload/res_img/" + imgPath + "/" + fileP);	
    	    } else {
    	    	url = new URL(getResources().getString(R.string.image_address) + "upload/booking_unit_img/" + imgPath + "/" + fileP);
    	    }
    	    final URLConnection conn = url.openConnection(); //获取连接

    	    conn.connect(); //建立连接

    	    final BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());             
            returnBm = BitmapFactory.decodeStream(bis);//使用BitmapFactory解析网络上的图片流，得到一个图片对象
    	    bis.close();    	    
    	} catch (MalformedURLException e) {
    	    e.printStackTrace();
    	} catch (IOException e) {
    	    e.printStackTrace();
    	}    	
    	return returnBm;
    }
    
    /* show image thread */
    class showImageRunnable implements Runnable {
    	/**
    	 * Read by the REFRESH_IMAGE handler on the UI thread after run has set bm.
    	 */
    	public ImageView imgView;
    	public Bitmap bm;
    	private String filePath;
    	private int unit_type;
    	private String imgPath;
    	public showImageRunnable(ImageView imgV, String folder, String fileP, int type) {
    		imgView = imgV;
    		filePath = fileP;
    		unit_type = type;
    		imgPath = folder;
    	}

    	@Override
    	public void run() {
    		bm = mGetImage(imgPath, filePath, unit_type);
    		// Sends itself, so the handler applies bm to imgView on the UI thread.
    		mHandler.obtainMessage(REFRESH_IMAGE, this).sendToTarget();
    	}
    }
    
    /* load the bookmark list or delete a bookmark thread, the server returns JSON */
    class sendPostRunnable implements Runnable {
    	int res_id;
    	int type;
    	public sendPostRunnable(int resid, int unit_type) {
    		res_id = resid;
    		type = unit_type;
    	}

    	@Override
    	public void run() {
    		String result = sendPostDataToInternet(res_id, type);
    		// The same -1 marker that chose the request decides whether the reply goes to the load
    		// or the delete handling.
    		if(res_id == -1) {
    			mHandler.obtainMessage(REFRESH_DATA, result).sendToTarget();
    		} else {
    			mHandler.obtainMessage(REFRESH_DELETE, result).sendToTarget();
    		}
    	}
    } 
    
    /* refresh the counters of one unit thread */
    class getStateRunnable implements Runnable {
    	int resIdx;
    	String resId;
    	public getStateRunnable(int idx, String id) {
    		resIdx = idx;
    		resId = id;
    	}
    	
    	@Override
    	public void run() {
    		// Sends this unit's id and its unit_type from itemArray, then copies the returned
    		// counters into that itemArray entry.
    		String urlStr = "get_update_state.php";  
    	    List <NameValuePair>params = new ArrayList<NameValuePair>(1);  		
			params.add(new BasicNameValuePair("unit_id", resId));
	        try {
				params.add(new BasicNameValuePair("type", "" + itemArray.get(resIdx).getString("unit_type")));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}  		
			
		    String result = callServerAPI(urlStr, params);
		    if(result != null) {
		    	try {
		    		JSONObject resArr = new JSONObject(result);
		    		if(resArr.getInt("success") == 1) {
		    			JSONObject retval = resArr.getJSONObject("retval");
		    			JSONObject resInfo = itemArray.get(resIdx);
		    			resInfo.put("recommend_count", retval.getInt("recommend_count"));
		    			resInfo.put("click_count", retval.getInt("click_count"));
		    			resInfo.put("review_count", retval.getInt("review_count"));
		    			itemArray.set(resIdx, resInfo);
		    		}
		    	} catch(JSONException e) {
		    		e.printStackTrace();
		    	}
		    }
		    // Sent whether or not the request worked, so the handler always redraws the row from
		    // itemArray.
		    mHandler.obtainMessage(GET_STATE, resIdx).sendToTarget();
    	}
    }
}
