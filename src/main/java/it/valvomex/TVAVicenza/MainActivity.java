/*
 * Serves as the home screen. onCreate locks phones to portrait, starts a background protocol check
 * and wires the schedule, favorites, live, upload and info buttons. It also shows BannerActivity
 * on top and binds a RecyclerView of categories. The categories come from getCategories, a
 * Retrofit POST through NetworkAPI, and each row fills parallel lists that end in Category objects
 * for CategoryAdapter. Tapping a category opens TvProgramsListActivity with a programs URL built
 * from the category id. If the device is offline, a non-cancellable alert closes the screen.
 */
package it.valvomex.TVAVicenza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import it.valvomex.TVAVicenza.upload.UploadActivity;
import it.valvomex.tlib.data.TDDataParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Each content row from the server, kept in arrival order; descriptionList and categoryIdList
	 * hold values taken from the row at the same index.
	 */
	ArrayList<JSONArray> catList = new ArrayList();
	ArrayList<String> descriptionList = new ArrayList();
	ArrayList<String> categoryIdList = new ArrayList();
	CategoryAdapter categoryAdapter;
	/**
	 * The list handed to CategoryAdapter; getCategories appends to it and then notifies the
	 * adapter.
	 */
	ArrayList<Category> categoryList;
	RecyclerView rvcategories;
	/**
	 * Extra-large and large screens count as tablets.
	 */
	public boolean isTablet(Context context) {
		// Masking screenLayout leaves only the size class: a LARGE or XLARGE device returns true,
		// while NORMAL or SMALL returns false.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	} 
	

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only phones are locked to portrait; tablets keep free rotation.
        if(!isTablet(this))
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
        
        setContentView(R.layout.main_layout);
        // The protocol check runs on its own thread and the rest of onCreate does not wait for it.
        new GetProtocolAsync().execute();

        ArrayList<ImageButton> scheduleButtons = new ArrayList<ImageButton>();
        rlGuidaTV = (RelativeLayout) findViewById(R.id.rlGuidaTV);
        scheduleButtons.add((ImageButton) findViewById(R.id.scheduleTVAVicenza));
        scheduleButtons.add((ImageButton) findViewById(R.id.scheduleTerraVeneta));
		scheduleButtons.add((ImageButton) findViewById(R.id.scheduleTVASport));
		scheduleButtons.add((ImageButton) findViewById(R.id.scheduleTVAPiuUno));
		scheduleButtons.add((ImageButton) findViewById(R.id.scheduleTVANews));
        // A single listener serves the five schedule buttons and rlGuidaTV, choosing the channel
        // by view id.
        ScheduleClickListener bl = new ScheduleClickListener();
        for(ImageButton b: scheduleButtons) 
        	b.setOnClickListener(bl);
        rlGuidaTV.setOnClickListener(bl);
        
        ((Button) findViewById(R.id.favorites)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		          Intent intent = new Intent(MainActivity.this, FavoritesListActivity.class);
		          intent.putExtra("datakey", "tvPrograms");
		          intent.putExtra("datakey", "favorites");
		          intent.putExtra("category", "favorites");
		          intent.putExtra("label", "I miei Preferiti");        
		          MainActivity.this.startActivity(intent);
				
			}
		});
        ((Button) findViewById(R.id.liveButton)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		          Intent intent = new Intent(MainActivity.this, LiveVideoActivity.class);        
		          MainActivity.this.startActivity(intent);
				
			}
		});
        ((Button) findViewById(R.id.uploadButton)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		          Intent intent = new Intent(MainActivity.this, UploadActivity.class);
		          intent.putExtra("label", "Carica video");
		          MainActivity.this.startActivity(intent);
			}
		});
               
        // Seven fixed categories, each with a "category" key and a "label". onItemClick reads them
        // by list position, so order matters: position 0 is "tg".
        categoriesDict = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("category", "tg");
        item.put("label", "Telegiornali");
        categoriesDict.add(item);
        item = new HashMap<String, String>();
        item.put("category", "intrattenimento");
        item.put("label", "Intrattenimento");
        categoriesDict.add(item);
        item = new HashMap<String, String>();
        item.put("category", "sport");
        item.put("label", "Sport");
        categoriesDict.add(item);
        item = new HashMap<String, String>();
        item.put("category", "informazione");
        item.put("label", "Informazione");
        categoriesDict.add(item);
        item = new HashMap<String, String>();
        item.put("category", "cultura");
        item.put("label", "Cultura");
        categoriesDict.add(item);
        item = new HashMap<String, String>();
        item.put("category", "approfondimento");
        item.put("label", "Approfondimento");
        categoriesDict.add(item); 
        item = new HashMap<String, String>();
        item.put("category", "spettacolo");
        item.put("label", "Spettacolo");
        categoriesDict.add(item);
        
        // BannerActivity opens over this screen at launch; overridePendingTransition must follow
        // startActivity to give it the fade.
        startActivity(new Intent(this, BannerActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        ((ImageButton) findViewById(R.id.infoButton)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  Intent intent = new Intent(MainActivity.this, InfoActivity.class);       
				  startActivity(intent);
			}
		});
        
        // The field has no initializer, so the list is created here before the adapter receives
        // it.
        if(categoryList == null){
        	categoryList = new ArrayList();
        }
        
        // For the row at pos, the URL adds that category's id to TVA_ENDPOINT, e.g. id "sport"
        // gives "?method=jsonMapper.getTvPrograms&category=sport", and forceDownload true is
        // passed.
        categoryAdapter = new CategoryAdapter(this, categoryList, new CategoryClickListener() { 
        	
        	
			@Override
			public void onCategoryClick(int pos) {
				Intent intent = new Intent(MainActivity.this, TvProgramsListActivity.class);
				intent.putExtra("datakey", "tvPrograms");        	
					
	            intent.putExtra("dataUrl", TVAVicenzaApp.TVA_ENDPOINT + "?method=jsonMapper.getTvPrograms&category=" + categoryList.get(pos).getCategoryId());	            
	            intent.putExtra("category", categoryList.get(pos).getCategoryId());
	            intent.putExtra("label", categoryList.get(pos).getName());
	            
	            intent.putExtra("forceDownload", true);
	            startActivity(intent);					
			}	 
        });
        
        rvcategories = (RecyclerView) findViewById(R.id.rvcategories);
        // The adapter must exist before this call, because it is attached to the RecyclerView and
        // the download starts here.
        initialiseRecyclerView();
        
        // getCategories has already skipped the request when offline; this alert is the only
        // visible notice, and its button finishes the activity.
        if(! isNetworkConnected()){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle("Errore");
            alert.setMessage("Non è stato possibile trovare i dati. Assicurarsi di essere connessi ad internet.");
            alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
            	
          	  @Override
          	  public void onClick(DialogInterface dialog, int which) {
          		  finish();      		  
          	  }
            });
            alert.show();
        }

    }

    /**
     * True only when there is an active network that reports itself connected.
     */
    private boolean isNetworkConnected() {
        
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 

           // test for connection
        if (cm.getActiveNetworkInfo() != null
              && cm.getActiveNetworkInfo().isConnected()) 
           return true; 
        else return false;   
     }
  
    /**
     * Runs work the way AsyncTask would: doInBackground on a single-thread executor, then
     * onPostExecute posted to the main looper. Each instance owns its own executor, and execute
     * always returns null.
     */
    public class GetProtocolAsync {

         private final ExecutorService executorService = Executors.newSingleThreadExecutor();
         private final Handler mainHandler = new Handler(Looper.getMainLooper());

         public AsyncTask<Void, Void, TDDataParser> execute() {
             // The result is passed on only after doInBackground returns, so onPostExecute runs on
             // the main thread once the check ends.
             executorService.execute(() -> {
                 Void result = doInBackground();
                 mainHandler.post(() -> onPostExecute(result));
             });
             return null;
         }

         protected Void doInBackground(Void... params) {
             String url = TVAVicenzaApp.TVA_HTTPS_CHCK;
             // Calls TVAVicenzaApp.getProtocol with TVA_HTTPS_CHCK and this activity;
             // onPostExecute does nothing with the result.
             TVAVicenzaApp.getProtocol(MainActivity.this, url);
             return null;
         }

         protected  void onPostExecute(Void result) {
             return ;
         }
     }

    /**
     * Sets a vertical linear layout and the adapter before getCategories, so rows appear as soon
     * as the adapter is notified.
     */
    private void initialiseRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MainActivity.this);
        rvcategories.setLayoutManager(linearLayoutManager);
        rvcategories.setItemAnimator(new DefaultItemAnimator());
        rvcategories.setAdapter(categoryAdapter);
        getCategories(this);
    }
    
    private ArrayList<HashMap<String, String>> categoriesDict;
	private RelativeLayout rlGuidaTV;
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent = new Intent(this, TvProgramsListActivity.class);
		intent.putExtra("datakey", "tvPrograms");        	
			
        // The position indexes categoriesDict directly; it must be in the range 0 to 6 for the
        // seven fixed entries.
        HashMap<String, String> item = categoriesDict.get(position);            
        intent.putExtra("dataUrl", TVAVicenzaApp.TVA_ENDPOINT + "?method=jsonMapper.getTvPrograms&category=" + item.get("category"));
        intent.putExtra("category", item.get("category"));
        intent.putExtra("label", item.get("label"));
        
        intent.putExtra("forceDownload", true);
        startActivity(intent);
	}
	
	/**
	 * Maps each schedule view to a channel letter for TvSchedulePagerActivity: rlGuidaTV "T",
	 * Sport "S", Terra Veneta "V", News "N", Più Uno "E". The TVA Vicenza button and unknown ids
	 * add no "channel" extra.
	 */
	private class ScheduleClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, TvSchedulePagerActivity.class);
			
			switch(v.getId()){
			case R.id.rlGuidaTV:
				intent.putExtra("channel","T");
				break;
			case R.id.scheduleTVAVicenza:
				break;
			case R.id.scheduleTVASport:
				intent.putExtra("channel","S");
				break;
			case R.id.scheduleTerraVeneta:
				intent.putExtra("channel","V");
				break;
			case R.id.scheduleTVANews:
				intent.putExtra("channel","N");
				break;
			case R.id.scheduleTVAPiuUno:
				intent.putExtra("channel","E");
				break;
			default:
				break;		
			
			}
				
			MainActivity.this.startActivity(intent);
		}
		
	}
	
	
	/**
	 * Does nothing when no network is available. Otherwise it shows a progress dialog that both
	 * callbacks dismiss, and Retrofit delivers those callbacks on the main thread.
	 */
	private void getCategories(Context context) {
		if (TVAVicenzaApp.isNetworkAvailable(context)) {

			final Dialog mDialog = TVAVicenzaApp.showProgressDialog(context);

			RestAdapter builder = new RestAdapter.Builder().setEndpoint(TVAVicenzaApp.TVA_BASE_URL).build();
			NetworkAPI api = builder.create(NetworkAPI.class);

			// An empty JSON object is sent as the POST body.
			JsonObject object = new JsonObject();
			api.getCategories(object, new Callback<JsonObject>() {
				@Override
				public void success(JsonObject jsonObject, Response response) {
					mDialog.dismiss();
					try {
						// The Gson reply is converted to org.json through its string form.
						// "content" must be an array of arrays, and a missing array or a wrong
						// element type throws into the catch below.
						JSONObject responseJsonObject = new JSONObject(jsonObject.toString());
						JSONArray array = responseJsonObject.optJSONArray("content");
						for (int i = 0; i < array.length(); i++)
							catList.add((JSONArray) array.get(i));

						// Indexes i into descriptionList and categoryIdList, which only line up
						// with catList because all three started empty. Each row takes its id from
						// index 0, which must be a string, and its name from index 2, so ["sport",
						// …, "Sport"] becomes a Category with id "sport" and name "Sport".
						for (int i = 0; i < catList.size(); i++) {
							descriptionList.add(String.valueOf(catList.get(i).get(2)));
							categoryIdList.add((String) catList.get(i).get(0));
							Category singleCategory=new Category();
							singleCategory.setName(descriptionList.get(i));
							singleCategory.setCategoryId(categoryIdList.get(i));
							categoryList.add(singleCategory);
						}
						categoryAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void failure(RetrofitError error) {
					mDialog.dismiss();

				}
			});


		}
	}
}
