/*
 * Binds rows of a TDTableData to views inflated from a layout, pairing each column name in from
 * with the view id at the same index in to. getView and getDropDownView reuse or inflate a view
 * and then call bindView, which offers each value to an optional ViewBinder first and otherwise
 * sets text or an image depending on the view type. SimpleFilter copies the first table it sees
 * and, for each prefix, replaces mData with the rows whose bound columns contain a word starting
 * with it.
 */
package it.valvomex.tlib.data;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class TDTableDataSimpleAdapter extends TDTableDataAdapter
{

	private SimpleFilter mFilter;
	private String[] mFrom;
	private int mResource;
	private int mDropDownResource;
	private LayoutInflater mInflater;
	private int[] mTo;
	private ViewBinder mViewBinder;
	/**
	 * Copy of the table made on the first filtering; every later filter starts from it, so rows
	 * added to the original table afterwards are not seen by filtering.
	 */
	private TDTableData mUnfilteredData;

	public TDTableDataSimpleAdapter(Context context, TDTableData data, int resource, String[] from, int[] to)
	{
		super(context, data);

		// Drop-down views use the same layout until setDropDownViewResource changes it.
		mDropDownResource = resource;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent, mDropDownResource);
	}

	@Override
	public Filter getFilter()
	{
		if (mFilter == null)
			mFilter = new SimpleFilter();

		return mFilter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent, mResource);
	}

	public ViewBinder getViewBinder()
	{
		return mViewBinder;
	}

	public void setDropDownViewResource(int resource)
	{
		this.mDropDownResource = resource;
	}

	public void setViewBinder(ViewBinder viewBinder)
	{
		mViewBinder = viewBinder;
	}

	public void setViewImage(ImageView v, int value)
	{
		v.setImageResource(value);
	}

	public void setViewImage(ImageView v, String value)
	{
		try
		{
			// A numeric string is taken as a drawable resource id, so "42" loads resource 42;
			// anything else, such as a file path, is parsed as a URI.
			v.setImageResource(Integer.parseInt(value));
		}
		catch (NumberFormatException nfe)
		{
			v.setImageURI(Uri.parse(value));
		}
	}

	public void setViewText(TextView v, String text)
	{
		v.setText(text);
	}

	private void bindView(int position, View view)
	{
		if (mData.getRow(position) == null)
		{
			return;
		}

		final ViewBinder binder = mViewBinder;

		final String[] from = mFrom;

		final int[] to = mTo;
		// The length of to drives the loop, so from must have at least as many names, each name in
		// from being a column of the table.
		final int count = to.length;

		for (int i = 0; i < count; i++)
		{
			final View v = view.findViewById(to[i]);

			if (v != null)
			{
				final Object data = mData.getContent(position, from[i]);
				String text = data == null ? "" : data.toString();
				if (text == null)
				{
					text = "";
				}

				boolean bound = false;
				// The binder gets the first chance; returning true skips the default binding for
				// that view.
				if (binder != null)
					bound = binder.setViewValue(v, data, text);

				if (!bound)
				{
					// Checkable is tested before TextView because views such as CheckBox are both.
					if (v instanceof Checkable)
					{
						if (data instanceof Boolean)
						{
							((Checkable) v).setChecked((Boolean) data);
						}
						else if (v instanceof TextView)
						{
							// Note: keep the instanceof TextView check at the bottom of these
							// ifs since a lot of views are TextViews (e.g. CheckBoxes).
							setViewText((TextView) v, text);
						}
						else
						{
							throw new IllegalStateException(v.getClass().getName() + " should be bound to a Boolean, not a " + (data == null ? "<unknown type>" : data.getClass()));
						}
					}
					else if (v instanceof TextView)
					{
						// Note: keep the instanceof TextView check at the bottom of these
						// ifs since a lot of views are TextViews (e.g. CheckBoxes).
						setViewText((TextView) v, text);
					}
					else if (v instanceof ImageView)
					{
						if (data instanceof Integer)
							setViewImage((ImageView) v, (Integer) data);
						else
							setViewImage((ImageView) v, text);
					}
					else
						throw new IllegalStateException(v.getClass().getName() + " is not a " + " view that can be bounds by this SimpleAdapter");
				}
			}
		}
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource)
	{
		View v;
		// A recycled view is rebound as it is; inflation happens only without one, and
		// attachToRoot false means the parent only supplies layout parameters.
		if (convertView == null)
			v = mInflater.inflate(resource, parent, false);
		else
			v = convertView;

		bindView(position, v);

		return v;
	}

	private class SimpleFilter extends Filter
	{

		@Override
		protected FilterResults performFiltering(CharSequence prefix)
		{
			FilterResults results = new FilterResults();

			// The copy is taken from mData once, on Filter's worker thread, and kept for all later
			// filters.
			if (mUnfilteredData == null)
				mUnfilteredData = new TDTableData(mData);

			// A null or empty prefix restores the full copy.
			if (prefix == null || prefix.length() == 0)
			{
				TDTableData list = mUnfilteredData;
				results.values = list;
				results.count = list.getRowCount();
			}
			else
			{
				// Both the prefix and each cell word are lowercased with the default locale, so
				// prefix "Ro" matches a cell "via Roma" because the word "roma" starts with "ro".
				String prefixString = prefix.toString().toLowerCase(Locale.getDefault());

				TDTableData unfilteredValues = mUnfilteredData;
				int count = unfilteredValues.getRowCount();

				// Same header as the rows it holds, so they can be bound and filtered again.
				TDTableData newValues = new TDTableData(unfilteredValues);
				// getData returns the row list itself, so clearing it empties the copy while
				// keeping its header and column indexes.
				newValues.getData().clear();
				// Only the bound columns are searched; a row is added once, whichever match.
				int length = mTo.length;

				for (int i = 0; i < count; i++)
				{
					final ArrayList<TDTableData.TDTableDataCell> value = unfilteredValues.getRow(i);

					if (value != null)
					{
						columns: for (int j = 0; j < length; j++)
						{
							// Column indexes are looked up in mData, which may already be a
							// filtered table with the same header.
							final String[] valueText = unfilteredValues.getContent(i, mData.getColumnIndex(mFrom[j])).split(" ");
							// a row matches when any word of a bound column starts with the prefix
							for (String element : valueText)
							{
								String strValueText = element.toLowerCase(Locale.getDefault());
								if (strValueText.startsWith(prefixString))
								{
									newValues.addRow(value);
									break columns;
								}
							}
						}
					}
				}

				results.values = newValues;
				results.count = newValues.getRowCount();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence prefix, FilterResults results)
		{
			// Runs on the UI thread and swaps in the filtered table, which getCount and bindView
			// read from then on.
			mData = (TDTableData) results.values;

			// With no matching rows the data set is invalidated instead of only being marked
			// changed.
			if (results.count > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}
	}

	/**
	 * Implementations return true when they have bound the view themselves, otherwise the default
	 * binding runs.
	 */
	public static interface ViewBinder
	{

		public boolean setViewValue(View view, Object data, String textRepresentation);
	}
}
