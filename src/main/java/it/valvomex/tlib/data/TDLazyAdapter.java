/*
 * Binds each row's map of strings to views: for each pair of a from key and a to view id, a
 * TextView gets the text and an ImageView gets a bitmap downloaded from the URL in that field.
 * Bitmaps are kept per position and downloaded on background threads. Results come back on the UI
 * thread through the activity, which fills the cache and calls notifyDataSetChanged, so getView
 * runs again and finds the bitmap. loading and the cache are changed only on the UI thread, so no
 * locking is used.
 */
package it.valvomex.tlib.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TDLazyAdapter extends BaseAdapter {

	private Activity activity;
	private List<HashMap<String,String>> data;
	/**
	 * from[i] is the map key shown in the view whose id is to[i]; the loop runs over to's length.
	 */
	private String[] from;
	private int[] to;
	private LayoutInflater inflater;
	private int row;
	private ArrayList<Bitmap> cache;
	/**
	 * Positions with a download under way, so a redraw does not start a second one.
	 */
	private HashSet<Integer> loading = new HashSet<Integer>();

	public TDLazyAdapter(Activity a, List<HashMap<String,String>> d, int pRow, String[] pFrom, int[] pTo) {
		activity = a;
		data=d;
		row = pRow;
		from = pFrom;
		to = pTo;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// One cache slot per row, filled with null so set(position) works; getView adds the slots
		// of rows added to data later.
		cache = new ArrayList<Bitmap>(getCount());
		for(int i=0; i<getCount(); i++){
			cache.add(null);
		}
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the row's map.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi=convertView;

		if(convertView==null)
			vi = inflater.inflate(row, null);
		while(cache.size() < getCount())
			cache.add(null);

		for(int i=0; i<to.length; i++){
			View vista = vi.findViewById(to[i]);
			if(vista instanceof TextView)
				((TextView)vista).setText(data.get(position).get(from[i]));
			else if(vista instanceof ImageView) {
				ImageView imgView = (ImageView)vista;    
				String strImgUrl = data.get(position).get(from[i]);
				Bitmap bitmap;
				// A position whose download failed stays null, and a new download starts the next
				// time getView draws it.
				if(cache.get(position) == null){
					final int pos = position;
					// The download runs on its own thread, one at a time for each row; once the bitmap
					// is in the cache the list is redrawn. When it fails the row stays without image.
					if(loading.add(pos))
						new Thread(() -> {
							Bitmap downloaded = null;
							HttpURLConnection urlConnection = null;
							try {
								URL url = new URL(strImgUrl);
								urlConnection = (HttpURLConnection) url.openConnection();
								urlConnection.setConnectTimeout(30000);
								urlConnection.setReadTimeout(30000);
								try (InputStream in = urlConnection.getInputStream()) {
									downloaded = BitmapFactory.decodeStream(in);
								}
							} catch (IOException e1) {
							} finally {
								if(urlConnection != null)
									urlConnection.disconnect();
							}
							final Bitmap result = downloaded;
							activity.runOnUiThread(() -> {
								loading.remove(pos);
								if(result != null){
									cache.set(pos, result);
									notifyDataSetChanged();
								}
							});
						}).start();
					bitmap = null;
				}else{
					bitmap = cache.get(position);
				}
				// The old drawable and its callback are cleared before the new bitmap, null while
				// loading, is set, so a recycled view does not keep another row's image.
				if(imgView.getDrawable() !=null)
				{
					imgView.getDrawable().setCallback(null);
					imgView.setImageDrawable(null);

				}

				imgView.setImageBitmap(bitmap);
			}
		}
		return vi;
	}
}
