/*
 * Loads the category list for one location and shows it as a two-column grid of image tiles with a
 * search box above it. onCreateView builds the view, shows a loading dialog and starts
 * sendPostRunnable, which POSTs the location id on a worker thread and hands the response to
 * mHandler as REFRESH_DATA. The handler parses the JSON, stores the image folder and the list, and
 * calls showClass. showClass starts one showImageRunnable per tile, and each one posts itself back
 * as REFRESH_IMAGE so the bitmap is set on the handler's thread. Tile taps and searches go to the
 * host activity through OnClassSelectedListener.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

public class ClassFragment extends Fragment {
	/**
	 * Host callback: a search passes classID 0 with the typed words, and a tile tap passes the
	 * tile's list position with an empty search string.
	 */
	public interface OnClassSelectedListener
	{
		void onClassSelected( int locID, int classID, String searchWords );
	}
	
	/**
	 * Message codes for mHandler: REFRESH_DATA carries the response string (or null), and
	 * REFRESH_IMAGE carries the finished showImageRunnable.
	 */
	final int REFRESH_DATA = 1;
	final int REFRESH_IMAGE = 2;
	
	int locId;
	MainApplication app;

	ArrayList<JSONObject> classArray;
	ProgressDialog progressdialog;
	/**
	 * Folder name taken from the server response and inserted into every image URL built by
	 * mGetImage.
	 */
	String imgPath = "";

	OnClassSelectedListener mListener;

    /**
     * Created with no looper argument, so it binds to the thread that constructs the fragment;
     * worker threads post here so that view changes run on that thread.
     */
    @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage( Message msg ) {
			switch( msg.what ) {
			case REFRESH_DATA:
				{
					// Dropped once the user has left this screen, whose view and activity are gone.
					if( getView() == null ) {
						break;
					}
					String result = null;
					if( msg.obj instanceof String ) {
						result = (String) msg.obj;
					}

					if( result != null ) {
						JSONObject resArr = null;
						try {
							resArr = new JSONObject( result );
							// When success is not 1, no toast is shown and the dialog is still
							// dismissed below; a missing "success" key throws and reaches the
							// outer catch, which shows the internet error.
							if( resArr.getInt("success") == 1 ) {
								try {
									// Must be set before showClass runs, because the image threads
									// it starts read imgPath when they build their URLs.
									imgPath = resArr.getJSONObject("retval").getString("folder");
									JSONArray retvalArray = resArr.getJSONObject("retval").getJSONArray(
											app.service_mode == 0 ? "res_cls_list" : "booking_cls_list"
											);
									// A fresh list on each response; it is also shared through the
									// application object for other screens.
									classArray = new ArrayList<JSONObject>();
									for( int i = 0; i < retvalArray.length(); i++ ) {
										classArray.add( retvalArray.getJSONObject(i) );
									}
									app.classArray = classArray;
									showClass();
								} catch ( JSONException e ) {
									e.printStackTrace();
								}
							}
						} catch( JSONException e ) {
							Toast.makeText( getActivity(), R.string.err_internet, Toast.LENGTH_SHORT ).show();
						}
					} else {
						Toast.makeText( getActivity(), R.string.err_internet, Toast.LENGTH_SHORT ).show();
					}

					// Reached on success, on a parse error and on a null response, so the loading
					// dialog closes in each of those cases.
					progressdialog.dismiss();
				}
				break;
			case REFRESH_IMAGE:
				{
					// run() assigns bm before sending this message, so the bitmap is complete
					// here; a null bm means the download failed and the ImageView keeps its
					// current content.
					showImageRunnable mObj = (showImageRunnable) msg.obj;
					if( mObj.bm != null ) {
						mObj.imgView.setImageBitmap( mObj.bm );
					}
				}
				break;
			}
		}
	};
	
	public ClassFragment() {
		// Empty constructor required for fragment subclasses
	}

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Falls back to location 1 when the caller gave no "locId" argument.
        locId = getArguments().getInt("locId", 1);
        app = (MainApplication) getActivity().getApplicationContext();
    }
    
    @Override
    public View onCreateView( LayoutInflater inflater, 
    						  ViewGroup container,
    						  Bundle savedInstanceState ) 
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.restaurant_class_screen, 
        							  container, 
        							  false );

    	LinearLayout layoutRestaurantClass = (LinearLayout) view.findViewById(R.id.layoutRestListContainer);
    	layoutRestaurantClass.removeAllViews();

    	// 設置搜索事件
    	final EditText txtSearch = (EditText) view.findViewById(R.id.txtSearch);
    	txtSearch.setText("");
	
    	ImageView btnSearch = (ImageView) view.findViewById(R.id.btnSearch);
    	btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
    		public void onClick(View v) {
    			// An empty box only shows a prompt; no search is sent.
    			if( txtSearch.getText().toString().compareTo("") == 0 ) {
					Toast.makeText( getActivity(), R.string.input_search_words, Toast.LENGTH_SHORT ).show();
    			} else {
					String searchStr = txtSearch.getText().toString();
    				txtSearch.setText("");

					hideKeyboard();
					// The text is copied before the box is cleared, and classID 0 marks this call
					// as a search rather than a tile tap.
					mListener.onClassSelected( locId, 0, searchStr );
    			}
    		}
    	});

		// Cancelling only closes the dialog; the request thread keeps running and still posts its
		// result.
		progressdialog = ProgressDialog.show( getActivity(), null, getResources().getText(R.string.loading), true );
		progressdialog.setCancelable(true);
		
		// The request runs off the calling thread, and its result returns through mHandler as
		// REFRESH_DATA.
		Thread t = new Thread( new sendPostRunnable() );
		t.start();

        return view;
    }

    /**
     * Empties the search box through the activity's view tree before leaving for a tapped
     * category.
     */
    void clearSearchEdit() {
    	EditText txtSearch = (EditText) getActivity().findViewById(R.id.txtSearch);
    	txtSearch.setText("");
    }
    
    /**
     * Rebuilds the grid from classArray, one inflated row per two entries, and relies on the
     * fragment's view already being attached to the activity.
     */
    private void showClass() {
    	LinearLayout layoutRestaurantClass = (LinearLayout) getActivity().findViewById(R.id.layoutRestListContainer);
    	layoutRestaurantClass.removeAllViews();

    	int i, j;
    	// 每行創建一個容器，每行放2個
    	for( i = 0; i < classArray.size(); i += 2 ) {
			View itemContainers = View.inflate( getActivity(), R.layout.class_item, null );
    		
    		int[] classItemIds = { R.id.classItem1, R.id.classItem2 };
    		int[] classImgIds = { R.id.classImg1, R.id.classImg2 };
    		int[] classLabelIds = { R.id.classLabel1, R.id.classLabel2 };
    		
    		for( j = 0; j < 2; j++ ) {
    			ViewGroup itemContainer = (ViewGroup) itemContainers.findViewById( classItemIds[j] );
    			if( i + j < classArray.size() ) {
        			ImageView itemImg = (ImageView) itemContainer.findViewById( classImgIds[j] );

					int position = i + j;
					try {
						// Each tile gets its own download thread; a missing "image_path" skips the
						// download but the tile is still labelled and clickable.
						Thread t = new Thread( new showImageRunnable( itemImg, classArray.get(position).getString("image_path") ) );
						t.start();
					} catch ( JSONException e1 ) {
						e1.printStackTrace();
					}

        			TextView lblResClassName = (TextView) itemContainer.findViewById( classLabelIds[j] );
					try {
						lblResClassName.setText( classArray.get(position).getString("chn_name") );
					} catch ( JSONException e1 ) {
						e1.printStackTrace();
					}
		       		// The view id encodes the list position: position 3 becomes 131075, and the
		       		// click handler subtracts 131072 to get 3 back and passes it as classID.
		       		itemContainer.setId( 131072 + position );
		       		itemContainer.setOnClickListener( new View.OnClickListener() {
						@Override
		       			public void onClick(View v) {
        					clearSearchEdit();
        					mListener.onClassSelected( locId, v.getId() - 131072, "" );
						}
					});

		       		// A filled slot skips the hiding step below.
		       		continue;
    			}
    			// INVISIBLE, unlike GONE, keeps the empty slot's space in the row.
    			itemContainer.setVisibility( View.INVISIBLE );
    		}
    		layoutRestaurantClass.addView( itemContainers );
    	}
    }

    /**
     * Posts loc_id form-encoded as UTF-8 and returns the response body, or null if the request
     * throws or has no entity.
     */
    private String sendPostDataToInternet() {
    	String url = app.getResources().getString(R.string.server_address);
    	// service_mode 0 selects the restaurant category script; any other value selects the
    	// booking one.
    	url += app.service_mode == 0 ? "get_restcls_info.php" : "get_bookingcls_info.php";
		HttpPost httpRequest = new HttpPost( url );
		List<NameValuePair> params = new ArrayList<>(1);
		// 傳送的參數
		params.add( new BasicNameValuePair( "loc_id", "" + locId ) );

		try {
			//設定字符集
			httpRequest.setEntity( new UrlEncodedFormEntity( params, "UTF-8" ) );
			//傳送請求並得到回應對象
			HttpResponse httpResponse = new DefaultHttpClient().execute( httpRequest );
			HttpEntity resEntity = httpResponse.getEntity();
			if( resEntity != null ) {
				//得到返回的字符串
				return EntityUtils.toString( resEntity );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// null on failure, so the handler shows the internet error
		return null;
    }

    /**
     * Worker for the list request; it always sends exactly one REFRESH_DATA message, even when the
     * result is null.
     */
    class sendPostRunnable implements Runnable {
        public sendPostRunnable() {
        }

        public void run() {
            String result = sendPostDataToInternet();

            // 在 result 欄放上返回的字串
            mHandler.obtainMessage( REFRESH_DATA, result ).sendToTarget();
        }
    }

    /**
     * Downloads and decodes one image, returning null on a malformed URL, an I/O failure or data
     * BitmapFactory cannot decode.
     */
    private Bitmap mGetImage(ImageView imgV, String fileP) {
    	Bitmap returnBm = null;
        try {  
            // URL is image address + mode folder + imgPath + "/" + file name, with the same
            // service_mode rule as the list request.
            URL url = new URL(app.getResources().getString(R.string.image_address) + ( app.service_mode == 0 ? "upload/res_cls_img/" : "upload/booking_cls_img/" ) + imgPath + "/" + fileP);
            URLConnection conn = url.openConnection();  
            conn.connect();  

            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());  
  
            returnBm = BitmapFactory.decodeStream( bis );
            
            bis.close();   
        } catch (MalformedURLException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }

        return returnBm;
    }

    /**
     * Carries one tile's target view and, after run(), its bitmap; the same object is the message
     * payload the handler reads.
     */
    class showImageRunnable implements Runnable {
    	public Bitmap bm;
    	public ImageView imgView;
    	private String filePath;

        public showImageRunnable( ImageView imgV, String fileP ) {
        	imgView = imgV;
        	filePath = fileP;
        }
 
        public void run() {
            bm = mGetImage( imgView, filePath );
            
            // 在 bm 欄放上下載的圖片
            mHandler.obtainMessage( REFRESH_IMAGE, this ).sendToTarget();
        }
    }

    /**
     * Acts only when some view has focus, using that view's window token to close the soft
     * keyboard.
     */
    private void hideKeyboard() {
    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (getActivity().getCurrentFocus() != null ) {
    		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }

    /**
     * The listener is left null when the host activity does not implement OnClassSelectedListener.
     */
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
		// If the container Activity has implemented
		// the callback interface, set it as listener
		try {
			mListener = (OnClassSelectedListener) activity;
		} catch ( ClassCastException e ) {
			// Otherwise, ignore.
		}
    }
}
