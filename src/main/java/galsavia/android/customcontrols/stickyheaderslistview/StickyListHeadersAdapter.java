package galsavia.android.customcontrols.stickyheaderslistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter whose items fall into sections: a section is a run of consecutive positions with one
 * header id, and shows the header view of its first position above that position's item.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

	/** The parent is the row that shows the header above an item, or the list itself for the pinned header. */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	long getHeaderId(int position);
}
