package galsavia.android.customcontrols.stickyheaderslistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * The peer of StickyHeadersListView: the runtime activates one for each list and sends it the
 * list's overrides. It shows the caller's adapter through rows that put each section's header
 * above the section's first item, and pins the header of the first visible section over the top.
 * The ListView part of each override is the ListView base implementation, called on the list
 * non-virtually: through the list's overrides it would come back here.
 */
public class StickyListHeadersListView {

	private static final MethodHandle ON_FINISH_INFLATE = base("onFinishInflate", void.class);
	private static final MethodHandle ON_LAYOUT = base("onLayout", void.class, boolean.class, int.class,
			int.class, int.class, int.class);
	private static final MethodHandle PERFORM_ITEM_CLICK = base("performItemClick", boolean.class,
			View.class, int.class, long.class);
	private static final MethodHandle SET_SELECTION_FROM_TOP = base("setSelectionFromTop", void.class,
			int.class, int.class);
	private static final MethodHandle SMOOTH_SCROLL_TO_POSITION_FROM_TOP = base(
			"smoothScrollToPositionFromTop", void.class, int.class, int.class);
	private static final MethodHandle SMOOTH_SCROLL_TO_POSITION_FROM_TOP_DURATION = base(
			"smoothScrollToPositionFromTop", void.class, int.class, int.class, int.class);
	private static final MethodHandle GET_DIVIDER = base("getDivider", Drawable.class);
	private static final MethodHandle SET_DIVIDER = base("setDivider", void.class, Drawable.class);
	private static final MethodHandle GET_DIVIDER_HEIGHT = base("getDividerHeight", int.class);
	private static final MethodHandle SET_ON_SCROLL_LISTENER = base("setOnScrollListener", void.class,
			OnScrollListener.class);
	private static final MethodHandle SET_ADAPTER = base("setAdapter", void.class, ListAdapter.class);
	private static final MethodHandle DISPATCH_DRAW = base("dispatchDraw", void.class, Canvas.class);
	private static final MethodHandle SET_CLIP_TO_PADDING = base("setClipToPadding", void.class,
			boolean.class);
	private static final MethodHandle ADD_FOOTER_VIEW = base("addFooterView", void.class, View.class);
	private static final MethodHandle REMOVE_FOOTER_VIEW = base("removeFooterView", boolean.class,
			View.class);
	private static final MethodHandle ON_TOUCH_EVENT = base("onTouchEvent", boolean.class,
			MotionEvent.class);

	private static MethodHandle base(String name, Class<?> returnType, Class<?>... parameterTypes) {
		try {
			return MethodHandles.privateLookupIn(StickyHeadersListView.class, MethodHandles.lookup())
					.findSpecial(ListView.class, name, MethodType.methodType(returnType, parameterTypes),
							StickyHeadersListView.class);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final StickyHeadersListView list;
	/** The caller's adapter, and the rows that show it. */
	private ListAdapter adapter;
	private Rows rows;
	private OnScrollListener onScrollListener;
	private Drawable divider;
	private int dividerHeight;
	private boolean clipToPadding;
	/** The pinned header, laid out where it is drawn; its section's id, or null when none is pinned. */
	private View header;
	private Long headerId;
	/** Whether the touch under way started inside the pinned header. */
	private boolean headerTouched;
	/** Has the adapter asked again for the pinned header when the caller's data changes. */
	private final DataSetObserver dataChange = new DataSetObserver() {
		@Override
		public void onChanged() {
			headerId = null;
		}

		@Override
		public void onInvalidated() {
			headerId = null;
		}
	};

	public StickyListHeadersListView(StickyHeadersListView list, Context context) throws Throwable {
		this.list = list;
		// ListView's constructor has applied the theme and the layout attributes: keep what they gave.
		clipToPadding = list.getClipToPadding();
		divider = (Drawable) GET_DIVIDER.invoke(list);
		dividerHeight = (int) GET_DIVIDER_HEIGHT.invoke(list);
		// The rows draw the dividers, so that none stands next to a header.
		SET_DIVIDER.invoke(list, (Drawable) null);
		SET_ON_SCROLL_LISTENER.invoke(list, (OnScrollListener) list);
	}

	public StickyListHeadersListView(StickyHeadersListView list, Context context, AttributeSet attrs)
			throws Throwable {
		this(list, context);
	}

	public StickyListHeadersListView(StickyHeadersListView list, Context context, AttributeSet attrs,
			int defStyle) throws Throwable {
		this(list, context);
	}

	public void onFinishInflate() throws Throwable {
		ON_FINISH_INFLATE.invoke(list);
	}

	public void onLayout(boolean changed, int l, int t, int r, int b) throws Throwable {
		ON_LAYOUT.invoke(list, changed, l, t, r, b);
		updateHeader(list.getFirstVisiblePosition());
	}

	public boolean performItemClick(View view, int position, long id) throws Throwable {
		return (boolean) PERFORM_ITEM_CLICK.invoke(list, view instanceof Row ? ((Row) view).item : view,
				position, id);
	}

	public void setSelectionFromTop(int position, int y) throws Throwable {
		SET_SELECTION_FROM_TOP.invoke(list, position, y + belowHeader(position));
	}

	public void smoothScrollToPositionFromTop(int position, int offset) throws Throwable {
		SMOOTH_SCROLL_TO_POSITION_FROM_TOP.invoke(list, position, offset + belowHeader(position));
	}

	public void smoothScrollToPositionFromTop(int position, int offset, int duration) throws Throwable {
		SMOOTH_SCROLL_TO_POSITION_FROM_TOP_DURATION.invoke(list, position, offset + belowHeader(position),
				duration);
	}

	public Drawable getDivider() {
		return divider;
	}

	public void setDivider(Drawable divider) {
		this.divider = divider;
		dividerHeight = divider == null ? 0 : divider.getIntrinsicHeight();
		refreshRows();
	}

	public int getDividerHeight() {
		return dividerHeight;
	}

	public void setDividerHeight(int height) {
		dividerHeight = height;
		refreshRows();
	}

	public void setOnScrollListener(OnScrollListener l) {
		onScrollListener = l;
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter adapter) throws Throwable {
		this.adapter = adapter;
		rows = adapter == null ? null : new Rows(adapter);
		// A header view of one adapter is never handed to another to convert.
		header = null;
		headerId = null;
		SET_ADAPTER.invoke(list, (ListAdapter) rows);
	}

	public void dispatchDraw(Canvas canvas) throws Throwable {
		DISPATCH_DRAW.invoke(list, canvas);
		if (headerId == null)
			return;
		int saved = canvas.save();
		if (clipToPadding)
			canvas.clipRect(list.getPaddingLeft(), list.getPaddingTop(),
					list.getWidth() - list.getPaddingRight(), list.getHeight() - list.getPaddingBottom());
		canvas.translate(header.getLeft(), header.getTop());
		header.draw(canvas);
		canvas.restoreToCount(saved);
	}

	public void setClipToPadding(boolean clipToPadding) throws Throwable {
		this.clipToPadding = clipToPadding;
		SET_CLIP_TO_PADDING.invoke(list, clipToPadding);
		updateHeader(list.getFirstVisiblePosition());
	}

	public void addFooterView(View v) throws Throwable {
		ADD_FOOTER_VIEW.invoke(list, v);
	}

	public boolean removeFooterView(View v) throws Throwable {
		return (boolean) REMOVE_FOOTER_VIEW.invoke(list, v);
	}

	public boolean onTouchEvent(MotionEvent event) throws Throwable {
		boolean inHeader = headerId != null && event.getX() >= header.getLeft()
				&& event.getX() < header.getRight() && event.getY() >= header.getTop()
				&& event.getY() < header.getBottom();
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			headerTouched = inHeader;
		if (!headerTouched)
			return (boolean) ON_TOUCH_EVENT.invoke(list, event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			headerTouched = false;
			if (action == MotionEvent.ACTION_UP && inHeader)
				header.performClick();
		}
		return true;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateHeader(firstVisibleItem);
		if (onScrollListener != null)
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (onScrollListener != null)
			onScrollListener.onScrollStateChanged(view, scrollState);
	}

	private StickyListHeadersAdapter sticky() {
		return adapter instanceof StickyListHeadersAdapter ? (StickyListHeadersAdapter) adapter : null;
	}

	/** Pins the header of the first visible item's section, pushed up by the next section or a footer. */
	private void updateHeader(int first) {
		first -= list.getHeaderViewsCount(); // the list's positions count its header views, the adapter's don't
		StickyListHeadersAdapter sticky = sticky();
		if (sticky == null || first < 0 || first >= sticky.getCount() || list.getChildCount() == 0) {
			headerId = null;
			return;
		}
		int height = sectionHeader(first).getMeasuredHeight();
		int top = clipToPadding ? list.getPaddingTop() : 0;
		for (int i = 1; i < list.getChildCount(); i++) {
			int position = first + i;
			if (position >= sticky.getCount() || sticky.getHeaderId(position) != headerId) {
				top = Math.min(top, list.getChildAt(i).getTop() - height);
				break;
			}
		}
		header.layout(list.getPaddingLeft(), top, list.getWidth() - list.getPaddingRight(), top + height);
		list.invalidate();
	}

	/** The pinned header view, showing and measured for the section of position. */
	private View sectionHeader(int position) {
		long id = sticky().getHeaderId(position);
		if (headerId == null || headerId != id) {
			header = sticky().getHeaderView(position, header, list);
			headerId = id;
			// The pinned header has no parent to give it layout params, and views rely on having them.
			if (header.getLayoutParams() == null)
				header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		measureAtWidth(header, list.getWidth() - list.getPaddingLeft() - list.getPaddingRight());
		return header;
	}

	/** How much lower than the list's top padding a row rests for its item to sit below the pinned header. */
	private int belowHeader(int position) {
		position -= list.getHeaderViewsCount();
		StickyListHeadersAdapter sticky = sticky();
		if (sticky == null || position < 0 || position >= sticky.getCount())
			return 0;
		int top = clipToPadding ? 0 : -list.getPaddingTop();
		// The first row of a section holds its own header where the pinned one would be.
		if (rows.sectionStart(position))
			return top;
		return top + sectionHeader(position).getMeasuredHeight()
				- (divider != null && dividerHeight > 0 ? dividerHeight : 0);
	}

	private void refreshRows() {
		if (rows != null)
			rows.notifyDataSetChanged();
	}

	/** Measures a view to a width, and to its own height where its layout params give one, as ListView does. */
	static void measureAtWidth(View view, int width) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				params != null && params.height > 0
						? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
						: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	}

	/** The adapter that the list itself shows: a row for each of the caller's positions. */
	private final class Rows extends BaseAdapter {

		private final ListAdapter items;

		Rows(ListAdapter items) {
			this.items = items;
		}

		boolean sectionStart(int position) {
			StickyListHeadersAdapter sticky = sticky();
			return sticky != null
					&& (position == 0 || sticky.getHeaderId(position) != sticky.getHeaderId(position - 1));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : new Row(parent.getContext());
			View item = items.getView(position, row.item, parent);
			View sectionHeader = sectionStart(position)
					? sticky().getHeaderView(position, row.header, row) : null;
			row.bind(item, sectionHeader,
					sectionHeader == null && position > 0 && dividerHeight > 0 ? divider : null, dividerHeight);
			return row;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			items.registerDataSetObserver(observer);
			items.registerDataSetObserver(dataChange);
			// The data may have changed while the list observed none of it.
			headerId = null;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			items.unregisterDataSetObserver(observer);
			items.unregisterDataSetObserver(dataChange);
		}

		@Override
		public int getCount() {
			return items.getCount();
		}

		@Override
		public Object getItem(int position) {
			return items.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return items.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return items.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return items.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return items.getItemViewType(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return items.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return items.isEnabled(position);
		}
	}

	/** One row: the caller's item view, below its section's header or below a divider. */
	private static final class Row extends ViewGroup implements Checkable {

		View item;
		View header;
		private Drawable divider;
		private int dividerHeight;

		Row(Context context) {
			super(context);
		}

		void bind(View item, View header, Drawable divider, int dividerHeight) {
			if (this.item != item) {
				if (this.item != null)
					removeView(this.item);
				addView(item);
				this.item = item;
			}
			if (this.header != header) {
				if (this.header != null)
					removeView(this.header);
				if (header != null)
					addView(header, 0);
				this.header = header;
			}
			this.divider = divider;
			this.dividerHeight = divider == null ? 0 : dividerHeight;
			requestLayout();
		}

		/** A choice mode checks the row: a Checkable item takes the check, another is activated, as in a ListView. */
		@Override
		public void setChecked(boolean checked) {
			if (item instanceof Checkable)
				((Checkable) item).setChecked(checked);
			else
				setActivated(checked);
		}

		@Override
		public boolean isChecked() {
			return item instanceof Checkable ? ((Checkable) item).isChecked() : isActivated();
		}

		@Override
		public void toggle() {
			setChecked(!isChecked());
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = dividerHeight;
			if (header != null) {
				measureAtWidth(header, width);
				height += header.getMeasuredHeight();
			}
			measureAtWidth(item, width);
			setMeasuredDimension(width, height + item.getMeasuredHeight());
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int top = dividerHeight;
			if (header != null) {
				header.layout(0, 0, r - l, header.getMeasuredHeight());
				top = header.getMeasuredHeight();
			}
			item.layout(0, top, r - l, top + item.getMeasuredHeight());
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			if (divider != null) {
				divider.setBounds(0, 0, getWidth(), dividerHeight);
				divider.draw(canvas);
			}
		}
	}
}
