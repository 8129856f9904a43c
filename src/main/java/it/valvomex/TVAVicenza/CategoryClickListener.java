/*
 * Callback that receives the adapter position of the category row the user tapped.
 */
package it.valvomex.TVAVicenza;

public interface CategoryClickListener {
	void onCategoryClick(int pos);
}
