/*
 * Shows a paged list of booking units for one location, filtered either by the selected class tab
 * or by the search box text, with an optional class advertisement above it. Each load runs a form
 * POST on a worker thread and hands the reply to mHandler on the main thread, tagged with a load
 * number. The handler parses the reply into hotelArray, and showHotel draws each entry as a row
 * whose view id encodes its position in that list. Images and per-hotel counters are fetched the
 * same way, by runnables that post back to mHandler. list_count, classIdx and the search box text
 * are shared state that decide which endpoint, page offset and filter the next request uses.
 */
package com.privelor.cuidaili;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelListFragment extends Fragment {
    
    // Optionally implemented by the host activity
    public interface OnHotelSelectedListener {
    }
    
    /**
     * Set in onAttach only when the host activity implements the interface; otherwise it keeps its
     * previous value.
     */
    OnHotelSelectedListener mListener;
    
    View mView;
    MainApplication app;
    
    /**
     * Class list shared from the application. Index classIdx picks the active tab, and each entry
     * supplies chn_name for the tab label and id for requests.
     */
    ArrayList<JSONObject> classArray;
    /**
     * Every entry shown so far, in display order. A row's view id is its index here plus the row
     * id base, so the list and the rows must be cleared together.
     */
    ArrayList<JSONObject> hotelArray;
    /**
     * Holds only the page from the newest reply; showHotel renders just these entries and appends
     * them after the existing rows.
     */
    ArrayList<JSONObject> load_hotelArray;
    /**
     * Number of rows already shown, sent as the page offset; reset to 0 whenever the list is
     * cleared.
     */
    int list_count = 0;
    /**
     * Page size sent with each request. A reply with at least this many entries shows the more
     * button.
     */
    final int count_per_page = 7;
    // Each load takes the next number, and only the reply of the latest load is shown.
    int loadId = 0;
    
    EditText txtSearch;
    ProgressDialog progressdialog;
    
    /**
     * Folder name from the latest reply, which mGetImage inserts into the URL of each
     * non-advertisement image.
     */
    String imgPath = "";
    /**
     * Server date string from the latest reply, compared with each entry's event start and end
     * dates.
     */
    String todayStr;
    
    /**
     * Message codes for mHandler: list reply, downloaded image, and refreshed counters.
     */
    final int REFRESH_DATA = 1;
    final int REFRESH_IMAGE = 2;
    final int GET_STATE = 3;
    
    /**
     * Filled from the fragment arguments. locId is sent as loc_id, classIdx picks the active tab,
     * and searchStr prefills the search box.
     */
    int locId;
    int classIdx;
    String searchStr = "";
    
    public HotelListFragment(){
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives access to classArray, the coordinates, resource strings and the detail request
        // code.
        app = (MainApplication) getActivity().getApplicationContext();
        
        // getArguments must be non-null here. The defaults apply only to missing keys, e.g. no
        // locId gives 1 and no classIdx gives 0.
        Bundle args = getArguments();
        locId = args.getInt("locId", 1);
        classIdx = args.getInt("classIdx", 0);
        searchStr = args.getString("searchStr", "");
        classArray = app.classArray;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        mView = inflater.inflate(R.layout.hotel_screen, container, false);
        
        txtSearch = (EditText) mView.findViewById(R.id.txtSearch);
        // The box, not the searchStr field, is what later decides search mode, both for the
        // request and for tab highlighting.
        txtSearch.setText(searchStr);
        
        ImageView btnSearch = (ImageView) mView.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchHotel();
                
            }
        });
        
        Button morelist_btn = (Button) mView.findViewById(R.id.btnMoreResList);
        morelist_btn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                loadHotel();
            }
        });
        
        // The tabs must exist before refreshClassMenuState, which looks each one up by its offset
        // id.
        showClassMenu();
        refreshClassMenuState();
        
        // Created here, so every new view starts with an empty list and offset.
        hotelArray = new ArrayList<JSONObject>();
        load_hotelArray = new ArrayList<JSONObject>();
        
        // Default Get Data
        if (searchStr.isEmpty())
            loadHotel();
        else {
            // A nonempty searchStr goes through searchHotel, which also hides the keyboard and
            // leaves no tab highlighted.
            searchHotel();
        }
        
        return mView;
    }
    
    /**
     * An empty box only shows a prompt and leaves the current list untouched. Otherwise the
     * offset, rows and list are reset before loading, so the first page of results replaces what
     * was shown.
     */
    void searchHotel() {
        if(txtSearch.getText().toString().compareTo("") == 0)
            Toast.makeText(getActivity(), R.string.input_search_words, Toast.LENGTH_SHORT).show();
        else {
            hideKeyboard();
            list_count = 0;
            hotelArray.clear();
            LinearLayout layoutRestListContainer = (LinearLayout) mView.findViewById(R.id.layoutRestListContainer);
            layoutRestListContainer.removeAllViews();
            
            // With text in the box, this removes the highlight from every tab, because
            // highlighting requires an empty box.
            refreshClassMenuState();
            loadHotel();
        }
    }
    
    // build the class tab bar
    private void showClassMenu(){
        // Inflates one tab per class entry, in classArray order, so the tab at position i stands
        // for class i.
        LinearLayout layoutTop = (LinearLayout) mView.findViewById(R.id.layoutTop);
        layoutTop.removeAllViews();
        
        for(int i=0; i<classArray.size(); i++){
            
            ViewGroup el = (ViewGroup) View.inflate(mView.getContext(), R.layout.res_class_top_item, null);
            // id is offset so the class index can be recovered on click
            el.setId(131072+i);
            layoutTop.addView(el);
            
            el.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // Clearing the box switches the next request back to class mode and lets
                    // refreshClassMenuState highlight this tab.
                    txtSearch.setText("");
                    // Recovers the class index from the view id, e.g. a tab whose id is the base
                    // plus 2 gives classIdx 2.
                    classIdx = v.getId() - 131072;
                    refreshClassMenuState();
                    
                    LinearLayout layoutRestListContainer = (LinearLayout) mView.findViewById(R.id.layoutRestListContainer);
                    layoutRestListContainer.removeAllViews();
                    // The more button stays hidden until the new first page arrives and showHotel
                    // sets it again.
                    mView.findViewById(R.id.addbutton_layout).setVisibility(View.INVISIBLE);
                    
                    list_count = 0;
                    hotelArray.clear();
                    
                    loadHotel();
                }
            });
            
            TextView classText = (TextView) el.findViewWithTag("lblClass");
            try {
                classText.setText(classArray.get(i).getString("chn_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Highlights the tab at classIdx in yellow with an underline and resets all other tabs to
     * white; when the search box has text, no tab is highlighted.
     */
    private void refreshClassMenuState(){
        
        for (int i=0; i<classArray.size(); i++) {
            // handle top item
            ViewGroup elTop = (ViewGroup) mView.findViewById(131072+i);
            View selectLine = elTop.findViewWithTag("selectLine");
            TextView classText = (TextView) elTop.findViewWithTag("lblClass");
            
            if (txtSearch.getText().toString().compareTo("")==0 && i==classIdx) {
                classText.setTextColor(Color.rgb(253, 211, 42));

                // measure(0,0) passes unspecified specs, so the measured width is the text's
                // natural width, which the underline then copies.
                classText.measure(0,0);
                selectLine.getLayoutParams().width = classText.getMeasuredWidth();
                selectLine.requestLayout();
                
                selectLine.setVisibility(View.VISIBLE);
            }
            else {
                classText.setTextColor(Color.WHITE);
                selectLine.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Opens the detail screen for the entry at this index in hotelArray, and passes the index
     * along so the result can say which row to refresh. A JSONException leaves hotel_id out of the
     * intent.
     */
    public void showHotelDetailActivity(int hotelCurIndex){
        
        Intent intent = new Intent(getActivity(), HotelDetailActivity.class);
        
        try {
            intent.putExtra("hotel_id", hotelArray.get(hotelCurIndex).getString("id"));
        } catch (JSONException e) {
        }
        intent.putExtra("hotelIdx", hotelCurIndex);
        
        startActivityForResult(intent, app.HOTELDETAIL_ACTIVITY);
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only an OK result from the detail screen triggers a refresh, and data must then carry
        // hotelIdx.
        if (requestCode == app.HOTELDETAIL_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The counters are fetched on a worker thread. getStateRunnable records the hotel
                // object here, on the main thread, so mHandler can tell whether it is still at
                // that index.
                int hotelIdx = bundle.getInt("hotelIdx");
                try {
                    Thread t = new Thread(new getStateRunnable(hotelIdx, hotelArray.get(hotelIdx).getString("id")));
                    t.start();
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Each call shows a new progress dialog and starts a request thread. The runnable is built
     * here on the main thread, so loadId rises before the request begins.
     */
    private void loadHotel() {
        progressdialog = ProgressDialog.show(getActivity(),null, getResources().getText(R.string.loading), true);
        // A cancelable dialog only hides itself. The request thread keeps running and still
        // delivers its result, which the handler drops once a later load has been started.
        progressdialog.setCancelable(true);
      new Thread(new sendPostRunnable()).start();
    }
    
    /**
     * Downloads one image on a worker thread and passes itself to mHandler, which sets bm on
     * imgView. adsMode picks the advertisement folder instead of the unit image folder.
     */
    class showImageRunnable implements Runnable{
        private String filePath;
        private Boolean adsMode;
        
        public Bitmap bm;
        public ImageView imgView;
        
        public showImageRunnable(ImageView imgV, String fileP, Boolean mode) {
            imgView = imgV;
            filePath = fileP;
            adsMode = mode;
        }
        @Override
        public void run() {
            // bm is written before the message is sent, so the main thread reads the finished
            // value.
            bm = mGetImage(filePath, adsMode);
            mHandler.obtainMessage(REFRESH_IMAGE,this).sendToTarget();
        }
    }
    
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. Every UI update from the worker threads goes through it.
     */
    @SuppressLint("HandlerLeak")
      Handler mHandler = new Handler()
      {
        @Override
          public void handleMessage(Message msg) {
        
          switch(msg.what) {
          case REFRESH_DATA:
            // A reply to a load that a class change, search or more button has since replaced is
            // dropped, as is one that comes after the user has left this screen.
            if (msg.arg1 != loadId || getView() == null)
                break;
              String result=null;
            if(msg.obj instanceof String)
                result = (String)msg.obj;
            // result is null when msg.obj is not a String or sendPostDataToInternet failed. Either
            // that or an unparsable reply shows the internet error, and the dialog is still
            // dismissed below.
            if (result != null){
                try {
                    JSONObject resArr = new JSONObject(result);
                    // When success is not 1, nothing is added and no error is shown, but the
                    // dialog is still dismissed below.
                    if(resArr.getInt("success")==1) {
                        // load advertisement
                        ImageView img_ads = (ImageView) mView.findViewById(R.id.img_ads);
                    
                        String filename = "";
                        try {
                            // Clearing the image first stops an earlier class's advertisement from
                            // showing while the new one downloads.
                            img_ads.setImageBitmap(null);
                            filename=resArr.getJSONObject("retval").getJSONObject("cls_info").getString("adv_img");
                            // Both an empty name and the literal text null mean there is no
                            // advertisement.
                            if (filename.compareTo("")==0 || filename.compareTo("null")==0) {
                                img_ads.setVisibility(View.GONE);
                            }
                            else {
                                String width=resArr.getJSONObject("retval").getJSONObject("cls_info").getString("adv_width");
                                String height=resArr.getJSONObject("retval").getJSONObject("cls_info").getString("adv_height");
                                // The download path is the size folder plus the name, e.g. width
                                // 640, height 100 and a.jpg give 640X100/a.jpg.
                                filename = width + "X" + height +"/" +filename;
                                img_ads.setVisibility(View.VISIBLE);
                                img_ads.setOnClickListener(new OnClickListener() {
                        
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getActivity(), EventActivity.class);
                                        intent.putExtra("subject", "广  告");
                                        intent.putExtra("adv_type", 2);
                                        intent.putExtra("type", "2");
                                        try {
                                            // classIdx is read when the advertisement is tapped,
                                            // not when it was loaded.
                                            intent.putExtra("adv_id", classArray.get(classIdx).getString("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        startActivity(intent);
                                    }
                                });
                                new Thread(new showImageRunnable(img_ads, filename, true)).start();
                            }
                        }
                        catch (JSONException e) {
                            // no advertisement block
                            img_ads.setVisibility(View.GONE);
                        }
                    
                        // load restaurant list
                        imgPath = resArr.getJSONObject("retval").getString("folder");
                        // todayStr must be set before showHotel compares event dates with it, and
                        // imgPath before its image threads build their URLs.
                        todayStr = resArr.getJSONObject("retval").getString("today");
                    
                        JSONArray retvalArray = resArr.getJSONObject("retval").getJSONArray("booking_unit_list");
                        // Cleared on each reply so it holds just this page; the new entries are
                        // then appended to hotelArray after the ones already shown.
                        load_hotelArray.clear();
                        for (int i=0; i<retvalArray.length(); i++){
                            load_hotelArray.add(retvalArray.getJSONObject(i));
                        }
                    
                        hotelArray.addAll(load_hotelArray);
                        showHotel();
                    }
                } catch (JSONException e) {
                    // Any missing key outside the advertisement block, such as retval or
                    // booking_unit_list, lands here.
                    Toast.makeText(getActivity(), R.string.err_internet, Toast.LENGTH_SHORT).show();
                }
            }
            else{
                Toast.makeText(getActivity(), R.string.err_internet, Toast.LENGTH_SHORT).show();
            }
            progressdialog.dismiss();
            break;
          case REFRESH_IMAGE:
            showImageRunnable mObj = (showImageRunnable)msg.obj;
            // A failed download leaves the view as it was.
            if (mObj.bm != null) {
                mObj.imgView.setImageBitmap(mObj.bm);
            }
            break;
          case GET_STATE:
              // index of the updated hotel
              getStateRunnable state = (getStateRunnable)msg.obj;
              int hotelIdx = state.hotelIdx;
              // A class change or new search clears hotelArray and the rows, so the reply is
              // dropped unless the hotel it was sent for is still at hotelIdx.
              if (hotelIdx >= hotelArray.size() || hotelArray.get(hotelIdx) != state.hotelInfo)
                  break;
              JSONObject hotelInfo = hotelArray.get(hotelIdx);
              
              // re-draw new state value
              LinearLayout layoutRestListContainer = (LinearLayout) mView.findViewById(R.id.layoutRestListContainer);
              // Rows carry the id base plus their hotelArray index, so the same index finds the
              // row that showHotel drew.
              View resItem = layoutRestListContainer.findViewById(196608+hotelIdx);
              
              TextView lblReviewNum = (TextView) resItem.findViewWithTag("lblReviewNum");
              try {
                  lblReviewNum.setText(hotelInfo.getString("review_count"));
              } catch (JSONException e1) {
              }
              TextView lblRecommendNum = (TextView) resItem.findViewWithTag("lblRecommendNum");
              try {
                  lblRecommendNum.setText(hotelInfo.getString("recommend_count"));
              } catch (JSONException e1) {
              }
              TextView lblClickNum = (TextView) resItem.findViewWithTag("lblClickNum");
              try {
                  lblClickNum.setText(hotelInfo.getString("click_count"));
              } catch (JSONException e1) {
              }
              
              break;
          }
        }
      };
    
    /**
     * Renders the newest page by appending one row per entry, each numbered after the rows already
     * shown. Example: a first page of 7 gives ids base+0 to base+6, list_count becomes 7 and the
     * more button shows; a next page of 3 gives base+7 to base+9, list_count becomes 10 and the
     * button is hidden.
     */
    private void showHotel() {
        
        LinearLayout layoutRestListContainer = (LinearLayout) mView.findViewById(R.id.layoutRestListContainer);
        final int count = load_hotelArray.size();
        
        boolean moreBtnShowFlag = load_hotelArray.size() >= count_per_page;

        for(int i=0; i<count; i++){
            
            // set each item
            final JSONObject itemInfo = load_hotelArray.get(i);
            ViewGroup resItem = (ViewGroup) View.inflate(getActivity(), R.layout.hotel_item, null);
            // id is offset so the hotel index can be recovered on click
            resItem.setId(196608 + i + list_count);
            layoutRestListContainer.addView(resItem);
            
            TextView lblName = (TextView) resItem.findViewWithTag("lblName");
            try {
                lblName.setText(itemInfo.getString("name"));
            } catch (JSONException e1) {
            }
            TextView lblKorName = (TextView) resItem.findViewWithTag("lblKorName");
            lblKorName.setVisibility(View.INVISIBLE);
            TextView lblDistance = (TextView) resItem.findViewWithTag("lblDistance");
            try {
                // The value is divided by 1000 and shown to one decimal, e.g. 1234 gives 1.2km. A
                // missing or non-numeric value shows a dash.
                double distance = itemInfo.getDouble("distance")/1000.0;
                lblDistance.setText(String.format("%.1f", distance)+"km");   
            } catch (JSONException e1) {
                lblDistance.setText("-");
            }
            TextView lblReviewNum = (TextView) resItem.findViewWithTag("lblReviewNum");
            try {
                lblReviewNum.setText(itemInfo.getString("review_count"));
            } catch (JSONException e1) {
            }
            TextView lblRecommendNum = (TextView) resItem.findViewWithTag("lblRecommendNum");
            try {
                lblRecommendNum.setText(itemInfo.getString("recommend_count"));
            } catch (JSONException e1) {
            }
            TextView lblClickNum = (TextView) resItem.findViewWithTag("lblClickNum");
            try {
                lblClickNum.setText(itemInfo.getString("click_count"));
            } catch (JSONException e1) {
            }
            
            TextView lblLocation = (TextView) resItem.findViewWithTag("lblLocation");
            try {
                lblLocation.setText(itemInfo.getString("address"));
            } catch (JSONException e1) {
            }
            
            ImageView event_iv = (ImageView)resItem.findViewById(R.id.event_image);
            try {
                int event_method = itemInfo.getInt("event_method");
                // The icon shows only when event_method is positive and todayStr lies between
                // start_date and end_date, compared as strings and inclusive at both ends. Method
                // 1 uses the activity drawable and any other positive value uses the recommend
                // drawable. A missing key leaves the icon as the layout set it.
                if (event_method > 0){
                    String start_date = itemInfo.getString("start_date");
                    String end_date = itemInfo.getString("end_date");
                    if (todayStr.compareTo(start_date) >= 0 && todayStr.compareTo(end_date) <= 0) {
                        if (event_method == 1)
                            event_iv.setImageResource(R.drawable.event_activity);
                        else
                            event_iv.setImageResource(R.drawable.event_recommend);
                    } else {
                        event_iv.setVisibility(View.INVISIBLE);
                    }
                } else {
                    event_iv.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
            }
            
            // When tapped, event_method is read again to choose the subject, and the entry id is
            // passed as unit_id.
            event_iv.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), EventActivity.class);
                    try {
                        intent.putExtra("subject", itemInfo.getInt("event_method") == 1 ? "活  动": "推  荐");
                        intent.putExtra("adv_type", 3);
                        intent.putExtra("type", "2");
                        intent.putExtra("unit_id", itemInfo.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }
            });
            
            // begin fetching image and set for image
            ImageView imgRes = (ImageView) resItem.findViewWithTag("imgRes");

            try {
                // Each row starts its own download thread. A missing image_path skips the download
                // and leaves the image unset.
                new Thread(new showImageRunnable(imgRes, itemInfo.getString("image_path"), false)).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            resItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turns the row id back into its hotelArray index, e.g. base+9 gives 9.
                    int resCurIndex = v.getId() - 196608;
                    showHotelDetailActivity(resCurIndex);
                }
            });
            
        }
        
        // Advancing by the page size keeps the next request's offset and the next row ids in step
        // with hotelArray.
        list_count += count;
        View addbutton_layout = mView.findViewById(R.id.addbutton_layout);
        addbutton_layout.setVisibility(moreBtnShowFlag?View.VISIBLE:View.INVISIBLE);
    }
    
    // get image for name of file
    private Bitmap mGetImage(String fileP, Boolean adsmode) {
        // The URL starts from the image_address resource. Advertisements use their own folder, and
        // other images add imgPath from the latest reply. Returns null when the URL is malformed,
        // the connection fails or the stream does not decode.
        URL myFileUrl =null;
        Bitmap returnBm =null;
        try {
            if (adsmode)
                myFileUrl= new URL(app.getResources().getString(R.string.image_address) + "upload/advertisement_img/"+fileP);
            else
                myFileUrl= new URL(app.getResources().getString(R.string.image_address)+"upload/booking_unit_img/"+imgPath+"/"+fileP);
            
            URLConnection conn= myFileUrl.openConnection();
            conn.connect();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            returnBm = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnBm;
    }
    
    // call server by url and paramters
    private String callServerAPI(String url, List<NameValuePair> params) {
        // Posts params as a UTF-8 form to server_address plus url and returns the body as text. On
        // any exception, or when there is no body, it returns an empty string, never null.
        String returnStr="";
        HttpPost httpRequest =new HttpPost(app.getResources().getString(R.string.server_address)+url);
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            HttpEntity resEntity = httpResponse.getEntity();
            if (resEntity != null) {
                returnStr = EntityUtils.toString(resEntity);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return returnStr;
    }
    
    // send request to server for fetching the booking unit list
    private String sendPostDataToInternet() {
        
        // Runs on the request thread and reads the search box and classIdx at that moment, which
        // together pick the endpoint and filter for this page.
        String get_booking_unit_api = "";
        
        // An empty box means class mode; any text means search mode, which calls a different
        // endpoint.
        if (txtSearch.getText().toString().compareTo("") == 0)
            get_booking_unit_api = app.getResources().getString(R.string.server_address) + "get_booking_unit_info.php";
        else
            get_booking_unit_api = app.getResources().getString(R.string.server_address) + "search_booking_unit_list.php";
        
        HttpPost httpRequest = new HttpPost(get_booking_unit_api);
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);

        try {
            // "all" is 1 only when the selected class has this exact fixed name. Any other class
            // sends 0.
            if (classArray.get(classIdx).getString("chn_name").compareTo("快速查看")==0)
                params.add(new BasicNameValuePair("all", "1"));
            else
                params.add(new BasicNameValuePair("all", "0"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        // list_count is the number of rows already shown, so a more request after one full page
        // sends 7 alongside the page size of 7.
        params.add(new BasicNameValuePair("list_count", list_count+""));
        params.add(new BasicNameValuePair("count_per_page", count_per_page+""));
        
        // have_pos is 1 only when both coordinates are non-zero; the coordinates are sent either
        // way.
        if (app.longitude != 0 && app.latitude != 0)
            params.add(new BasicNameValuePair("have_pos", "1"));
        else
            params.add(new BasicNameValuePair("have_pos", "0"));

        params.add(new BasicNameValuePair("longitude", app.longitude+""));
        params.add(new BasicNameValuePair("latitude", app.latitude+""));
        params.add(new BasicNameValuePair("loc_id", locId+""));
        
        if (txtSearch.getText().toString().compareTo("")==0){
            try {
                params.add(new BasicNameValuePair("booking_cls_id", classArray.get(classIdx).getString("id")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // Only trailing whitespace is trimmed, e.g. 'spa  ' becomes 'spa' while leading spaces
            // stay. This local variable shadows the field searchStr.
            String searchStr = txtSearch.getText().toString().replaceFirst("\\s+$", "");
            params.add(new BasicNameValuePair("booking_unit_name", searchStr));
        }
        
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            HttpEntity resEntity = httpResponse.getEntity();
            if (resEntity != null) {
                return EntityUtils.toString(resEntity);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // null on failure, so the handler shows the internet error
        return null;
    }
    
    /**
     * Hides the soft keyboard from whichever view has focus; with no focused view it does nothing.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(getActivity().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    /**
     * Refreshes one hotel's review, recommend and click counts from get_update_state.php on a
     * worker thread.
     */
    class getStateRunnable  implements Runnable
    {
        int hotelIdx;
        String hotelId;
        // Taken on the main thread, which alone changes hotelArray, so the reply updates the hotel
        // it was asked for.
        JSONObject hotelInfo;
        
        public getStateRunnable(int idx, String id) {
            hotelIdx = idx;
            hotelId = id;
            hotelInfo = hotelArray.get(idx);
        }
        
        @Override
        public void run()
        {
            String urlStr="get_update_state.php";
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("unit_id", hotelId));
            params.add(new BasicNameValuePair("type", "2"));
            String result = callServerAPI(urlStr, params);
            
            // callServerAPI returns an empty string on failure, which fails to parse and is only
            // logged. The message is posted either way, so the row is redrawn from whatever values
            // hotelInfo holds.
            if(result != null){
                try {
                    JSONObject resArr = new JSONObject(result);
                    int success = resArr.getInt("success");
                    if (success==1) {
                        
                        // update restaurant info
                        JSONObject retval = resArr.getJSONObject("retval");
                        
                        // These writes go into the same JSONObject held in hotelArray, so the
                        // redraw and any later detail launch see the new counts.
                        hotelInfo.put("recommend_count",retval.getInt("recommend_count"));
                        hotelInfo.put("click_count", retval.getInt("click_count"));
                        hotelInfo.put("review_count", retval.getInt("review_count"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mHandler.obtainMessage(GET_STATE, this).sendToTarget();
        }
    }
    
    /**
     * Carries its load number so mHandler can match the reply to the latest load. The number is
     * taken in the constructor, which loadHotel calls on the main thread.
     */
    class sendPostRunnable  implements Runnable
    {
        int id;
    	public  sendPostRunnable() {
            id = ++loadId;
    	}
        @Override
        public void run()
        {
            String result = sendPostDataToInternet();
            // The load number travels in arg1 and the body, possibly null, in obj.
            mHandler.obtainMessage(REFRESH_DATA, id, 0, result).sendToTarget();
        }
    }
    
    @Override
    public void onAttach(Activity activity) {  
        super.onAttach(activity);  
        // A host that does not implement the interface is accepted, and the failed cast is
        // ignored.
        try {  
            mListener = (OnHotelSelectedListener) activity;  
        } catch (ClassCastException e) {  
        } 
    }
}
