/*
 * Binds a list of categories to RecyclerView rows, one row per list entry, each showing the
 * category name. The adapter reads the caller's list on every count and every bind, so the row
 * order is the list order. A tap on a row goes to the CategoryClickListener with that row's
 * adapter position. The caller maps the position back to its own list.
 */
package it.valvomex.TVAVicenza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows each category's name in the list's order; a tap reports the row's position.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
	private final Context context;
	/**
	 * Held by reference, so changes the caller makes to this list show up in the rows.
	 */
	private final ArrayList<Category> categories;
	private final CategoryClickListener listener;

	public CategoryAdapter(Context context, ArrayList<Category> categories, CategoryClickListener listener) {
		this.context = context;
		this.categories = categories;
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.category_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.name.setText(categories.get(position).getName());
	}

	@Override
	public int getItemCount() {
		return categories.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		final TextView name;

		ViewHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.categoryName);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getAdapterPosition() gives RecyclerView.NO_POSITION (-1) when the row is not
					// bound, and the listener receives that value unchanged.
					listener.onCategoryClick(getAdapterPosition());
				}
			});
		}
	}
}
