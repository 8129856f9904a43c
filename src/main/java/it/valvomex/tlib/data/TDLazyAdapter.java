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
import java.util.List;

/**
 * Adapter that binds fields of each row map to views by id. ImageView fields are filled with
 * bitmaps downloaded from their URLs.
 */
public class TDLazyAdapter extends BaseAdapter {

	private Activity activity;
	private List<HashMap<String,String>> data;
	private String[] from;
	private int[] to;
	private LayoutInflater inflater;
	private int row;
	private ArrayList<Bitmap> cache;

	public TDLazyAdapter(Activity a, List<HashMap<String,String>> d, int pvlItem, String[] pFrom, int[] pTo) {
		activity = a;
		data=d;
		row = pvlItem;
		from = pFrom;
		to = pTo;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// One cache slot per row, filled with null so set(position) works. The size is fixed, so
		// rows added to data later are out of range.
		cache = new ArrayList<Bitmap>(getCount());
		for(int i=0; i<getCount(); i++){
			cache.add(null);
		}
	}

	public int getCount() {
		return data.size();
	}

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

		for(int i=0; i<to.length; i++){
			View vista = vi.findViewById(to[i]);
			if(vista instanceof TextView)
				((TextView)vista).setText(data.get(position).get(from[i]));
			else if(vista instanceof ImageView) {
				ImageView imgView = (ImageView)vista;    
				String strImgUrl = data.get(position).get(from[i]);
				Bitmap bitmap;
				// One bitmap per row, not per field, so a layout with two ImageViews shows the
				// first image in both.
				if(cache.get(position) == null){
					InputStream in = null;
					// The download blocks in getView on the calling thread. When it fails, getView
					// returns null instead of a view.
					try {
						URL url = new URL(strImgUrl);
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setConnectTimeout(30000);
						urlConnection.setReadTimeout(30000);
						in = urlConnection.getInputStream();
					} catch (IOException e1) {
						return null;
					}
					bitmap = BitmapFactory.decodeStream(in);
					cache.set(position, bitmap);
				}else{
					bitmap = cache.get(position);
				}
				// Detaches the previous drawable before replacing it, because recycled views keep
				// the image of their previous row.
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
