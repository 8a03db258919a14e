/*
 * Robolectric tests put a StickyHeadersListView in a real activity and check what its peer
 * StickyListHeadersListView does: headers above each section's first item, the pinned header's
 * place while scrolling, dividers, positioning offsets, touch routing, footers, data changes and
 * the reference list. setUp gives each test a fresh activity, a list with no divider and a
 * Sections adapter. show attaches a list and runs the main looper, so layout has happened before
 * any assertion reads a position. Expected pixel positions are sums of HEADER and ITEM, traced in
 * the comments below.
 */
package galsavia.android.customcontrols.stickyheaderslistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickyHeadersListViewTest {

	/**
	 * Pixel heights of each header and each item, so a section's first row is HEADER + ITEM = 60
	 * tall and every other row is ITEM = 40.
	 */
	static final int HEADER = 20, ITEM = 40;

	/** Sections A to F of four items each; the header last handed out for the list is the pinned one. */
	static class Sections extends BaseAdapter implements StickyListHeadersAdapter {
		/**
		 * Only the pinned header is asked for with the list as parent (rows pass themselves), so
		 * this holds the pinned view; pinnedDrawn tells whether dispatchDraw drew it.
		 */
		TextView pinned;
		boolean pinnedDrawn;
		/**
		 * Appended to header text, so a test can see whether a header view was bound again after a
		 * data change.
		 */
		String headerSuffix = "";

		@Override
		public int getCount() {
			return 24;
		}

		@Override
		public Object getItem(int position) {
			// Section letter plus index within the section, e.g. position 9 gives "C1".
			return section(position) + (position % 4);
		}

		@Override
		public long getItemId(int position) {
			// Offset by 100 so a click check can tell id from position: position 4 gives 104.
			return 100 + position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = convertView != null ? (TextView) convertView : text(parent.getContext(), ITEM);
			view.setText((String) getItem(position));
			return view;
		}

		@Override
		public long getHeaderId(int position) {
			// Fails the test if the list asks for a header id at or past the count, so
			// updateHeader and belowHeader must check the count first.
			if (position >= getCount())
				throw new AssertionError("header id asked past the count: " + position);
			// Four positions per section: 0 to 3 give 0, 4 to 7 give 1.
			return position / 4;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// Records whether the view being drawn is the current pinned one.
			TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext()) {
				@Override
				public void draw(Canvas canvas) {
					pinnedDrawn |= this == pinned;
					super.draw(canvas);
				}
			};
			view.setHeight(HEADER);
			view.setText(section(position) + headerSuffix);
			// Only sectionHeader passes the list as parent; a Row passes itself.
			if (parent instanceof ListView)
				pinned = view;
			return view;
		}

		static String section(int position) {
			// position 23 gives 'A' + 5, which is 'F'.
			return String.valueOf((char) ('A' + position / 4));
		}
	}

	static TextView text(Context context, int height) {
		TextView view = new TextView(context);
		// measureAtWidth measures a positive params height exactly, so every item is ITEM pixels
		// tall.
		view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return view;
	}

	Activity activity;
	StickyHeadersListView list;
	Sections sections;

	@Before
	public void setUp() throws Throwable {
		activity = Robolectric.setupActivity(Activity.class);
		list = new StickyHeadersListView(activity);
		// Without a divider, row heights are plain sums of HEADER and ITEM.
		list.setDivider(null);
		sections = new Sections();
	}

	StickyHeadersListView show(StickyHeadersListView view) {
		activity.setContentView(view);
		idle();
		return view;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
	}

	/** The caller's views in a row: the section's header first where the row has one, then the item. */
	static String row(View row) {
		StringBuilder s = new StringBuilder();
		// A Row adds its header at index 0 and its item after it, so a section's first row reads
		// "A/A0".
		for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
			s.append(i > 0 ? "/" : "").append(((TextView) ((ViewGroup) row).getChildAt(i)).getText());
		return s.toString();
	}

	TextView item(int position) {
		// Child index is the list position minus the first visible one; the caller's item is the
		// Row's last child.
		ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
		return (TextView) row.getChildAt(row.getChildCount() - 1);
	}

	void drawList() {
		// Drawing into a bitmap of the list's size runs dispatchDraw, which draws the pinned
		// header when one is pinned.
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	@Test
	public void classLoadBindsEveryNativeOfTheTable() throws Exception {
		show(list).setAdapter(sections);
		idle();
		int natives = 0;
		for (Method n : StickyHeadersListView.class.getDeclaredMethods()) {
			if (!Modifier.isNative(n.getModifiers()))
				continue;
			natives++;
			// Each native is matched to the public override named by dropping its first two
			// characters, with the same parameter types; calling the override reaches the native.
			Method override = StickyHeadersListView.class.getMethod(n.getName().substring(2), n.getParameterTypes());
			Object[] args = new Object[n.getParameterCount()];
			for (int i = 0; i < args.length; i++) {
				Class<?> type = n.getParameterTypes()[i];
				// Placeholder arguments: zeros and false, the list for AbsListView, a fresh View,
				// null for every other type.
				args[i] = type == int.class ? 0 : type == long.class ? 0L : type == boolean.class ? false
						: type == AbsListView.class ? list : type == View.class ? new View(activity) : null;
			}
			try {
				override.invoke(list, args);
			} catch (InvocationTargetException e) {
				// Other exceptions from the placeholder arguments are accepted; only an
				// UnsatisfiedLinkError fails.
				assertFalse(n.getName(), e.getCause() instanceof UnsatisfiedLinkError);
			}
		}
		assertEquals(20, natives);
	}

	@Test
	public void eachConstructorActivatesOnePeer() throws Throwable {
		AttributeSet attrs = Robolectric.buildAttributeSet().build();
		for (StickyHeadersListView view : new StickyHeadersListView[] { list,
				new StickyHeadersListView(activity, attrs),
				new StickyHeadersListView(activity, attrs, android.R.attr.listViewStyle) }) {
			// Each of the three constructors leaves exactly one entry in refList, the peer.
			assertEquals(1, view.refList.size());
			assertTrue(view.refList.get(0) instanceof StickyListHeadersListView);
		}
	}

	@Test
	public void aListInflatedFromLayoutAttributesAppliesThem() throws Throwable {
		list = (StickyHeadersListView) activity.getLayoutInflater().inflate(R.layout.sticky_list, null);
		assertEquals(1, list.refList.size());
		assertTrue(list.getDivider() instanceof ColorDrawable);
		assertEquals(7, list.getDividerHeight());
		show(list).setAdapter(sections);
		idle();
		assertEquals(0, sections.pinned.getTop());
		// Row 0 starts at 30, A0's row adds HEADER + ITEM, and A1's row draws the 7px divider
		// above its item.
		assertEquals(30 + HEADER + ITEM + 7, item(1).getTop() + list.getChildAt(1).getTop());
	}

	@Test
	public void theDividerThatTheStyleGivesIsKept() throws Throwable {
		AttributeSet attrs = Robolectric.buildAttributeSet().build();
		// The peer keeps the divider the style gave before clearing the base one: a
		// GradientDrawable of height 1 here, none for dropDownListViewStyle.
		list = new StickyHeadersListView(activity, attrs, android.R.attr.listViewStyle);
		assertTrue(list.getDivider() instanceof GradientDrawable);
		assertEquals(1, list.getDividerHeight());
		list = new StickyHeadersListView(activity, attrs, android.R.attr.dropDownListViewStyle);
		assertNull(list.getDivider());
		assertEquals(0, list.getDividerHeight());
	}

	@Test
	public void aSubclassActivatesNoPeerAndWorksAsAListView() throws Throwable {
		// An anonymous subclass gets no peer: refList stays null and the list acts as a plain
		// ListView.
		StickyHeadersListView plain = new StickyHeadersListView(activity) {
		};
		assertNull(plain.refList);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b" });
		plain.setAdapter(adapter);
		assertSame(adapter, plain.getAdapter());
		assertEquals(2, show(plain).getChildCount());
		plain.monodroidClearReferences();
		assertNull(plain.refList);
	}

	@Test
	public void aPlainAdapterShowsAsAListAndClicksReachItsListener() throws Throwable {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice,
				new String[] { "one", "two", "three" });
		// A non-sticky adapter still goes through Rows; each row holds only its item, so row()
		// gives the item's text.
		show(list).setAdapter(adapter);
		idle();
		assertSame(adapter, list.getAdapter());
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals(adapter.getItem(i), row(list.getChildAt(i)));
		List<Object> clicks = new ArrayList<>();
		list.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));
		// The Row passed in is swapped for its item before reaching the base, and the listener
		// gets position 2.
		assertTrue(list.performItemClick(list.getChildAt(2), 2, 2));
		assertEquals(List.of(2), clicks);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The Row is Checkable and hands the check on to its CheckedTextView item.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(((CheckedTextView) item(1)).isChecked());
		// A null adapter gives null rows to the base, so nothing is shown.
		list.setAdapter(null);
		idle();
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void eachSectionsHeaderStandsAboveItsFirstItemOnly() throws Throwable {
		show(list).setAdapter(sections);
		idle();
		assertSame(sections, list.getAdapter());
		// B0 at position 4 starts section B, so its row carries B's header.
		String[] expected = { "A/A0", "A1", "A2", "A3", "B/B0", "B1" };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], row(list.getChildAt(i)));
		assertEquals(HEADER + ITEM, list.getChildAt(0).getHeight());
		assertEquals(ITEM, list.getChildAt(1).getHeight());
	}

	@Test
	public void thePinnedHeaderFollowsScrollingAndIsPushedUpByTheNextSection() throws Throwable {
		show(list).setAdapter(sections);
		idle();
		assertEquals("A", sections.pinned.getText());
		assertEquals(0, sections.pinned.getTop());
		drawList();
		assertTrue(sections.pinnedDrawn);

		// A's rows total 60 + 3 * 40 = 180, so scrolling 170 leaves B's row top at 10 and the
		// pinned top at min(0, 10 - 20) = -10.
		list.scrollListBy(HEADER + 4 * ITEM - 10); // B's header 10px below the top
		assertEquals("A", sections.pinned.getText());
		assertEquals(10 - HEADER, sections.pinned.getTop());
		// Child 1 is now B0's row at 10, where the pushed-up header ends.
		assertEquals(list.getChildAt(1).getTop(), sections.pinned.getBottom());

		// B's row top goes to -20, B0 is first visible, and B's header is pinned at 0.
		list.scrollListBy(30); // into B
		assertEquals("B", sections.pinned.getText());
		assertEquals(0, sections.pinned.getTop());
		// With no padding the pinned header spans the whole list width.
		assertEquals(list.getWidth(), sections.pinned.getWidth());
	}

	@Test
	public void aDataChangeReachesThePinnedHeader() throws Throwable {
		show(list).setAdapter(sections);
		idle();
		list.scrollListBy(ITEM); // A pinned, A0's own header scrolled off
		sections.headerSuffix = "'";
		// notifyDataSetChanged reaches dataChange, which clears headerId, so sectionHeader asks
		// for the header view again and picks up the suffix.
		sections.notifyDataSetChanged();
		idle();
		assertEquals("A'", sections.pinned.getText());
		// Detached, the list unregisters its observer and dataChange with it; reattaching
		// registers again, which clears headerId so the stale header is replaced.
		activity.setContentView(new View(activity)); // detached, the list observes no data
		sections.headerSuffix = "''";
		sections.notifyDataSetChanged();
		show(list);
		assertEquals("A''", sections.pinned.getText());
	}

	@Test
	public void aNewAdapterPinsItsOwnHeaderView() throws Throwable {
		show(list).setAdapter(sections);
		idle();
		List<View> pinnedHeaders = new ArrayList<>();
		// This adapter's header views are FrameLayouts; a TextView left from the old adapter as
		// convertView would fail the cast, so setAdapter must drop it.
		list.setAdapter(new Sections() {
			@Override
			public View getHeaderView(int position, View convertView, ViewGroup parent) {
				FrameLayout view = convertView != null ? (FrameLayout) convertView
						: new FrameLayout(parent.getContext());
				// Measured unspecified, the FrameLayout's height comes from this minimum.
				view.setMinimumHeight(HEADER);
				if (parent instanceof ListView)
					pinnedHeaders.add(view);
				return view;
			}
		});
		idle();
		assertEquals(HEADER, pinnedHeaders.get(pinnedHeaders.size() - 1).getHeight());
	}

	@Test
	public void thePinnedHeaderStandsAtTheTopPaddingOnlyWhileClippingToIt() throws Throwable {
		// Left 5, top 25, right 5: the pinned header should start at (5, 25) and be 10 narrower
		// than the list.
		list.setPadding(5, 25, 5, 0);
		show(list).setAdapter(sections);
		idle();
		assertEquals(25, sections.pinned.getTop());
		assertEquals(5, sections.pinned.getLeft());
		assertEquals(list.getWidth() - 10, sections.pinned.getWidth());
		// setClipToPadding recomputes the pinned header at once, moving its top from the padding
		// to 0.
		list.setClipToPadding(false);
		assertEquals(0, sections.pinned.getTop());
	}

	@Test
	public void noHeaderIsPinnedWithoutAStickyAdapterOrItems() throws Throwable {
		show(list).setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
				new String[] { "x" }));
		idle();
		List<Object> clicks = new ArrayList<>();
		list.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));
		// With no sticky adapter no header is pinned, so a tap at (10, 5) goes to the base and
		// clicks position 0.
		list.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 5));
		list.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 5));
		idleFor(1);
		assertEquals(List.of(0), clicks);
		Sections empty = new Sections() {
			@Override
			public int getCount() {
				return 0;
			}
		};
		// With no items updateHeader returns before calling sectionHeader, so no header view is
		// asked for with the list as parent.
		list.setAdapter(empty);
		idle();
		drawList();
		assertNull(empty.pinned);
	}

	@Test
	public void theScrollListenerGetsEveryCallUntilCleared() throws Throwable {
		show(list).setAdapter(sections);
		idle();
		List<String> calls = new ArrayList<>();
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				calls.add("state " + scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				assertSame(list, view);
				calls.add("scroll " + first + " " + visible + " " + total);
			}
		});
		// Scrolling 61 moves row 0 (60 tall) off, so position 1 is first visible of 24.
		list.scrollListBy(HEADER + ITEM + 1);
		// The state is forwarded as its value, 2 for SCROLL_STATE_FLING.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		assertEquals(List.of("scroll 1 " + list.getChildCount() + " 24", "state 2"), calls);
		// Once cleared, neither callback reaches the old listener, so the count stays at two.
		list.setOnScrollListener(null);
		list.scrollListBy(ITEM);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(2, calls.size());
	}

	@Test
	public void dividersStandBetweenItemsOfOneSectionOnly() throws Throwable {
		show(list).setAdapter(sections);
		GradientDrawable divider = new GradientDrawable();
		// A 1 by 3 GradientDrawable has intrinsic height 3, which setDivider takes as the divider
		// height.
		divider.setSize(1, 3);
		list.setDivider(divider);
		idle();
		assertSame(divider, list.getDivider());
		assertEquals(3, list.getDividerHeight());
		// Rows that start a section get no divider: children 0 and 4 stay HEADER + ITEM, while
		// child 1 is 3 + ITEM.
		assertEquals(HEADER + ITEM, list.getChildAt(0).getHeight());
		assertEquals(3 + ITEM, list.getChildAt(1).getHeight());
		assertEquals(HEADER + ITEM, list.getChildAt(4).getHeight());
		list.setDividerHeight(6);
		idle();
		assertEquals(6, list.getDividerHeight());
		assertEquals(6 + ITEM, list.getChildAt(2).getHeight());
		// Inside the row the item sits below the 6px divider.
		assertEquals(6, item(2).getTop());
		list.setDivider(null);
		idle();
		assertEquals(0, list.getDividerHeight());
		assertEquals(ITEM, list.getChildAt(2).getHeight());
	}

	@Test
	public void positioningBringsTheItemBelowThePinnedHeader() throws Throwable {
		show(list).setAdapter(sections);
		idle();
		// Position 6 is not a section start, so belowHeader adds HEADER: the row rests at 15 + 20
		// = 35.
		list.setSelectionFromTop(6, 15);
		idle();
		assertEquals("B", sections.pinned.getText());
		assertEquals(HEADER + 15, list.getChildAt(6 - list.getFirstVisiblePosition()).getTop());

		// Position 8 starts C, so belowHeader adds 0; C's row sits at 0 with its item at HEADER.
		list.setSelectionFromTop(8, 0); // a section's first item: its own header takes the pinned one's place
		idle();
		assertEquals("C", sections.pinned.getText());
		assertEquals(HEADER, item(8).getTop() + list.getChildAt(8 - list.getFirstVisiblePosition()).getTop());

		list.smoothScrollToPositionFromTop(2, 10);
		// Two seconds of looper time let the smooth scroll finish.
		idleFor(2);
		assertEquals(HEADER + 10, list.getChildAt(2 - list.getFirstVisiblePosition()).getTop());

		list.smoothScrollToPositionFromTop(13, 5, 100);
		idleFor(2);
		assertEquals("D", sections.pinned.getText());
		assertEquals(HEADER + 5, list.getChildAt(13 - list.getFirstVisiblePosition()).getTop());

		// The list's own header view shifts list positions by one, which belowHeader subtracts:
		// list position 4 is adapter position 3, A3, not a section start.
		list.addHeaderView(text(activity, ITEM)); // the list's own header view: A3 is at list position 4
		idle();
		list.setSelectionFromTop(4, 0);
		idle();
		assertEquals("A", sections.pinned.getText());
		assertEquals(HEADER, list.getChildAt(4 - list.getFirstVisiblePosition()).getTop());
	}

	@Test
	public void itemClicksReachTheListenerWithTheCallersItemView() throws Throwable {
		show(list).setAdapter(sections);
		idle();
		List<Object> clicks = new ArrayList<>();
		list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
			clicks.add(view);
			clicks.add(position);
			clicks.add(id);
		});
		// Halfway down B0's item, below the header in its own row.
		int y = list.getChildAt(4).getTop() + HEADER + ITEM / 2; // B0, under its own header
		list.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, y));
		list.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, y));
		idleFor(1);
		// The listener gets the caller's TextView rather than the Row, with position 4 and id 104.
		assertEquals(List.of(item(4), 4, 104L), clicks);
	}

	@Test
	public void aTouchOnThePinnedHeaderGoesToItAndNotToTheRowUnderIt() throws Throwable {
		show(list).setAdapter(sections);
		idle();
		// Scrolling 60 moves A0's row off, leaving A1 at the top under pinned A.
		list.scrollListBy(HEADER + ITEM); // A1 under the pinned header
		List<Object> clicks = new ArrayList<>();
		list.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));
		sections.pinned.setOnClickListener(v -> clicks.add("header"));
		// The down lands inside the pinned header, so headerTouched is set and the base never sees
		// it: the row under it is not pressed.
		assertTrue(list.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, HEADER / 2)));
		idleFor(1);
		assertFalse(list.getChildAt(0).isPressed());
		// An up inside the header clicks the pinned view instead of an item.
		assertTrue(list.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, HEADER / 2)));
		idleFor(1);
		assertEquals(List.of("header"), clicks);

		// y = 25 is below the pinned header's bottom of 20, so the touch goes to the base and
		// clicks A1.
		list.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, HEADER + 5)); // A1's lower part, below the header
		list.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, HEADER + 5));
		idleFor(1);
		assertEquals(List.of("header", 1), clicks);
	}

	@Test
	public void aFooterFollowsTheLastItemAndNoHeaderIsPinnedOverIt() throws Throwable {
		// A 1000px footer leaves room to scroll F3 up to the top.
		TextView footer = text(activity, 1000);
		footer.setText("footer");
		list.addFooterView(footer);
		show(list).setAdapter(sections);
		idle();
		list.setSelectionFromTop(23, 0);
		idle();
		// Twenty-four adapter positions come first, so the footer is at list position 24.
		assertSame(footer, list.getChildAt(24 - list.getFirstVisiblePosition()));
		// Scrolling by F3's row bottom minus 5 leaves 5px of F3 at the top.
		list.scrollListBy(list.getChildAt(23 - list.getFirstVisiblePosition()).getBottom() - 5);
		assertEquals(23, list.getFirstVisiblePosition()); // F3 5px tall, the footer below it
		assertEquals("F", sections.pinned.getText());
		// Position 24 is past the count, so the next child, the footer, pushes the header up to
		// end at its top.
		assertEquals(footer.getTop(), sections.pinned.getBottom());
		// F3 scrolls off and the footer is first visible; position 24 is past the count, so
		// headerId is cleared and nothing pinned is drawn.
		list.scrollListBy(10);
		sections.pinnedDrawn = false;
		drawList();
		assertFalse(sections.pinnedDrawn);

		// Forwarded to the base: false for a view never added, true for the footer, which loses
		// its parent.
		assertFalse(list.removeFooterView(new View(activity)));
		assertTrue(list.removeFooterView(footer));
		idle();
		assertNull(footer.getParent());
	}

	@Test
	public void referencesAreKeptForThePeerUntilCleared() throws Throwable {
		// refList starts with the peer; monodroidAddReference appends, and
		// monodroidClearReferences empties that same list object.
		Object peer = list.refList.get(0);
		Object other = new Object();
		list.monodroidAddReference(other);
		assertEquals(List.of(peer, other), list.refList);
		List<?> refs = list.refList;
		list.monodroidClearReferences();
		assertSame(refs, list.refList);
		assertTrue(refs.isEmpty());
	}

	@Test
	public void whatTheAdapterThrowsReachesTheCallerUnchanged() throws Throwable {
		IllegalStateException thrown = new IllegalStateException("no header");
		// getHeaderId throws at 9; setSelectionFromTop reaches it through belowHeader and
		// sectionStart before any base call.
		show(list).setAdapter(new Sections() {
			@Override
			public long getHeaderId(int position) {
				if (position == 9)
					throw thrown;
				return super.getHeaderId(position);
			}
		});
		idle();
		try {
			list.setSelectionFromTop(9, 0);
			throw new AssertionError("nothing thrown");
		} catch (IllegalStateException e) {
			// The same instance arrives, so nothing on the way wraps it.
			assertSame(thrown, e);
		}
		// The adapter stays set after the failure.
		assertNotNull(list.getAdapter());
	}
}
