/*
 * An activity hosts a StickyHeadersListView backed by an adapter of fixed words, grouped by their
 * first letter. The test starts the activity under Robolectric and idles the main looper so that
 * layout runs. It then prints the pinned header and every visible row, scrolls by one and a half
 * list heights, and prints them again. The adapter records the header view it hands to a ListView
 * parent, and print reads that record.
 */
package galsavia.android.customcontrols.stickyheaderslistview.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import galsavia.android.customcontrols.stickyheaderslistview.StickyHeadersListView;
import galsavia.android.customcontrols.stickyheaderslistview.StickyListHeadersAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The example: an app's activity that shows words under a sticky header for each first letter.
 * Robolectric runs it through its JUnit runner; it prints the visible rows and the pinned header,
 * scrolls part of the way down, and prints them again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StickyHeadersExample {

	/**
	 * Kept in alphabetical order so words that share a first letter sit next to each other and
	 * share one header id.
	 */
	static final String[] WORDS = { "apple", "apricot", "avocado", "banana", "blackberry", "blueberry",
			"cherry", "clementine", "coconut", "cranberry", "date", "dragonfruit", "elderberry", "fig",
			"grape", "grapefruit", "guava", "kiwi", "lemon", "lime", "lychee", "mango", "melon",
			"nectarine", "olive", "orange", "papaya", "peach", "pear", "pineapple", "plum", "quince",
			"raspberry", "strawberry", "tangerine", "watermelon" };

	public static class WordsActivity extends Activity {
		StickyHeadersListView list;
		final Words words = new Words();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Any Throwable from the constructor is rethrown as an unchecked
			// IllegalStateException, so onCreate fails at once instead of leaving list null.
			try {
				list = new StickyHeadersListView(this);
			} catch (Throwable e) {
				throw new IllegalStateException(e);
			}
			list.setAdapter(words);
			setContentView(list);
		}
	}

	/** The words, a section for each first letter; it remembers the header that it gave the list to pin. */
	static class Words extends BaseAdapter implements StickyListHeadersAdapter {
		TextView pinned;

		@Override
		public int getCount() {
			return WORDS.length;
		}

		@Override
		public Object getItem(int position) {
			return WORDS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused as is; a new row gets 18px vertical padding,
			// against 6px for headers.
			TextView view = convertView != null ? (TextView) convertView : text(parent, 18);
			view.setText(WORDS[position]);
			return view;
		}

		@Override
		public long getHeaderId(int position) {
			// The header id is the first character's code, so "banana" and "blueberry" both give
			// 98 and fall under one section.
			return WORDS[position].charAt(0);
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			TextView view = convertView != null ? (TextView) convertView : text(parent, 6);
			view.setBackgroundColor(Color.LTGRAY);
			view.setText(WORDS[position].substring(0, 1).toUpperCase());
			// Only a header built for a ListView parent is recorded, and a later call replaces an
			// earlier one.
			if (parent instanceof ListView)
				pinned = view;
			return view;
		}

		static TextView text(ViewGroup parent, int padding) {
			TextView view = new TextView(parent.getContext());
			view.setPadding(16, padding, 16, padding);
			view.setTextSize(16);
			return view;
		}
	}

	@Test
	public void run() {
		WordsActivity activity = Robolectric.setupActivity(WordsActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		print(activity);
		// One and a half list heights, so the scroll carries more than a full screen of rows past
		// the top.
		int distance = activity.list.getHeight() * 3 / 2;
		activity.list.scrollListBy(distance);
		System.out.println("-- scrolled down " + distance + "px --");
		print(activity);
	}

	static void print(WordsActivity activity) {
		StickyHeadersListView list = activity.list;
		// pinned must already hold a header here; getTop is measured within that header's parent.
		System.out.println("pinned header: " + activity.words.pinned.getText() + " (top "
				+ activity.words.pinned.getTop() + "px)");
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each child is cast to ViewGroup, and the texts of its TextView children are joined
			// with " / ".
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			StringBuilder line = new StringBuilder(String.format("%5dpx  ", row.getTop()));
			for (int j = 0; j < row.getChildCount(); j++)
				line.append(j > 0 ? " / " : "").append(((TextView) row.getChildAt(j)).getText());
			System.out.println(line);
		}
	}
}
