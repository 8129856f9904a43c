/*
 * Base list adapter over a TDTableData: the count is the row count, each item is a row list and
 * its id is its position; subclasses supply the views and filtering.
 */
package it.valvomex.tlib.data;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filterable;

public abstract class TDTableDataAdapter extends BaseAdapter implements Filterable
{
	protected TDTableData mData;
	
	public TDTableDataAdapter(Context context, TDTableData data)
	{
		mData = data;
	}

	@Override
	public int getCount()
	{
		return mData.getRowCount();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.getRow(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
