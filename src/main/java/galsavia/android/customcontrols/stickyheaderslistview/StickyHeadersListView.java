/*
 * A ListView subclass whose behavior comes from a managed .NET type running in the Mono runtime:
 * each public override forwards its arguments unchanged to a matching private native method and
 * returns that method's result. The static initializer registers the class and its method table
 * with the runtime when the class is initialized, before any constructor runs. Each constructor
 * runs the ListView constructor first and only then activates the managed peer. The refList field
 * and the two monodroid methods implement IGCUserPeer, holding Java objects the managed side asks
 * to keep reachable.
 */
package galsavia.android.customcontrols.stickyheaderslistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

/**
 * Implementing OnScrollListener gives the view onScroll and onScrollStateChanged, which forward to
 * native code like the other overrides.
 */
public class StickyHeadersListView extends ListView implements IGCUserPeer,
		AbsListView.OnScrollListener {

	/**
	 * Each newline-terminated entry pairs a native method name and its JNI signature with a
	 * handler name. The two scroll-listener entries add a further field naming the interface
	 * invoker they belong to. The trailing empty string only closes the concatenation.
	 */
	static final String __md_methods;

	static {
		__md_methods = "n_onFinishInflate:()V:GetOnFinishInflateHandler\n" +
			"n_onLayout:(ZIIII)V:GetOnLayout_ZIIIIHandler\n" +
			"n_performItemClick:(Landroid/view/View;IJ)Z:GetPerformItemClick_Landroid_view_View_IJHandler\n" +
			"n_setSelectionFromTop:(II)V:GetSetSelectionFromTop_IIHandler\n" +
			"n_smoothScrollToPositionFromTop:(II)V:GetSmoothScrollToPositionFromTop_IIHandler\n" +
			"n_smoothScrollToPositionFromTop:(III)V:GetSmoothScrollToPositionFromTop_IIIHandler\n" +
			"n_getDivider:()Landroid/graphics/drawable/Drawable;:GetGetDividerHandler\n" +
			"n_setDivider:(Landroid/graphics/drawable/Drawable;)V:GetSetDivider_Landroid_graphics_drawable_Drawable_Handler\n" +
			"n_getDividerHeight:()I:GetGetDividerHeightHandler\n" +
			"n_setDividerHeight:(I)V:GetSetDividerHeight_IHandler\n" +
			"n_setOnScrollListener:(Landroid/widget/AbsListView$OnScrollListener;)V:GetSetOnScrollListener_Landroid_widget_AbsListView_OnScrollListener_Handler\n" +
			"n_getAdapter:()Landroid/widget/ListAdapter;:GetGetAdapterHandler\n" +
			"n_setAdapter:(Landroid/widget/ListAdapter;)V:GetSetAdapter_Landroid_widget_ListAdapter_Handler\n" +
			"n_dispatchDraw:(Landroid/graphics/Canvas;)V:GetDispatchDraw_Landroid_graphics_Canvas_Handler\n" +
			"n_setClipToPadding:(Z)V:GetSetClipToPadding_ZHandler\n" +
			"n_addFooterView:(Landroid/view/View;)V:GetAddFooterView_Landroid_view_View_Handler\n" +
			"n_removeFooterView:(Landroid/view/View;)Z:GetRemoveFooterView_Landroid_view_View_Handler\n" +
			"n_onTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"n_onScroll:(Landroid/widget/AbsListView;III)V:GetOnScroll_Landroid_widget_AbsListView_IIIHandler:Android.Widget.AbsListView/IOnScrollListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_onScrollStateChanged:(Landroid/widget/AbsListView;I)V:GetOnScrollStateChanged_Landroid_widget_AbsListView_IHandler:Android.Widget.AbsListView/IOnScrollListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		// Binds the n_ native methods listed in the table to this class, so it has to finish
		// before any of them is called.
		mono.android.Runtime.register(
				"GalsaVia.Android.CustomControls.StickyHeadersListView.StickyListHeadersListView, GalsaVia.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				StickyHeadersListView.class, __md_methods);
	}

	public StickyHeadersListView(Context context) throws Throwable {
		super(context);
		// Activation is skipped when the runtime class is a subclass, so a subclass instance is
		// not activated here as this exact type. Any override that the super constructor calls
		// runs before activation.
		if (getClass() == StickyHeadersListView.class)
			TypeManager
					.Activate(
							"GalsaVia.Android.CustomControls.StickyHeadersListView.StickyListHeadersListView, GalsaVia.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
							"Android.Content.Context, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=84e04ff9cfb79065",
							this, new java.lang.Object[] { context });
	}

	/**
	 * The type list is colon-separated and matches the argument array in order. Here that is
	 * Context followed by IAttributeSet.
	 */
	public StickyHeadersListView(Context context, AttributeSet attrs)
			throws Throwable {
		super(context, attrs);
		if (getClass() == StickyHeadersListView.class)
			TypeManager
					.Activate(
							"GalsaVia.Android.CustomControls.StickyHeadersListView.StickyListHeadersListView, GalsaVia.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
							"Android.Content.Context, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=84e04ff9cfb79065:Android.Util.IAttributeSet, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=84e04ff9cfb79065",
							this, new java.lang.Object[] { context, attrs });
	}

	/**
	 * The third type entry, Int32, corresponds to the boxed defStyle in the argument array.
	 */
	public StickyHeadersListView(Context context, AttributeSet attrs,
			int defStyle) throws Throwable {
		super(context, attrs, defStyle);
		if (getClass() == StickyHeadersListView.class)
			TypeManager
					.Activate(
							"GalsaVia.Android.CustomControls.StickyHeadersListView.StickyListHeadersListView, GalsaVia.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
							"Android.Content.Context, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=84e04ff9cfb79065:Android.Util.IAttributeSet, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=84e04ff9cfb79065:System.Int32, mscorlib, Version=2.0.5.0, Culture=neutral, PublicKeyToken=7cec85d7bea7798e",
							this, new java.lang.Object[] { context, attrs,
									defStyle });
	}

	/**
	 * The native side decides whether ListView's own onFinishInflate runs, because this override
	 * does not call super.
	 */
	public void onFinishInflate() {
		n_onFinishInflate();
	}

	private native void n_onFinishInflate();

	/**
	 * Layout is delegated in the same way, so child placement depends on the native
	 * implementation.
	 */
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		n_onLayout(changed, l, t, r, b);
	}

	private native void n_onLayout(boolean changed, int l, int t, int r, int b);

	/**
	 * The boolean result is passed straight back to the caller, which reports whether the click
	 * was handled.
	 */
	public boolean performItemClick(View view, int position, long id) {
		return n_performItemClick(view, position, id);
	}

	private native boolean n_performItemClick(View view, int position, long id);

	public void setSelectionFromTop(int position, int y) {
		n_setSelectionFromTop(position, y);
	}

	private native void n_setSelectionFromTop(int position, int y);

	/**
	 * Both overloads share the name n_smoothScrollToPositionFromTop. The table tells them apart
	 * only by their JNI signatures, (II)V and (III)V.
	 */
	public void smoothScrollToPositionFromTop(int position, int offset) {
		n_smoothScrollToPositionFromTop(position, offset);
	}

	private native void n_smoothScrollToPositionFromTop(int position, int offset);

	public void smoothScrollToPositionFromTop(int position, int offset,
			int duration) {
		n_smoothScrollToPositionFromTop(position, offset, duration);
	}

	private native void n_smoothScrollToPositionFromTop(int position,
			int offset, int duration);

	public Drawable getDivider() {
		return n_getDivider();
	}

	private native Drawable n_getDivider();

	public void setDivider(Drawable divider) {
		n_setDivider(divider);
	}

	private native void n_setDivider(Drawable divider);

	public int getDividerHeight() {
		return n_getDividerHeight();
	}

	private native int n_getDividerHeight();

	public void setDividerHeight(int height) {
		n_setDividerHeight(height);
	}

	private native void n_setDividerHeight(int height);

	/**
	 * The listener goes to native code instead of to ListView directly, so the native side decides
	 * whether it is stored, wrapped or chained with this view's own onScroll.
	 */
	public void setOnScrollListener(OnScrollListener l) {
		n_setOnScrollListener(l);
	}

	private native void n_setOnScrollListener(OnScrollListener l);

	/**
	 * The adapter returned may differ from the one passed to setAdapter, since both directions go
	 * through native code.
	 */
	public ListAdapter getAdapter() {
		return n_getAdapter();
	}

	private native ListAdapter n_getAdapter();

	public void setAdapter(ListAdapter adapter) {
		n_setAdapter(adapter);
	}

	private native void n_setAdapter(ListAdapter adapter);

	/**
	 * super.dispatchDraw is not called here, so ListView draws its children only if the native
	 * side invokes it.
	 */
	public void dispatchDraw(Canvas canvas) {
		n_dispatchDraw(canvas);
	}

	private native void n_dispatchDraw(Canvas canvas);

	public void setClipToPadding(boolean clipToPadding) {
		n_setClipToPadding(clipToPadding);
	}

	private native void n_setClipToPadding(boolean clipToPadding);

	public void addFooterView(View v) {
		n_addFooterView(v);
	}

	private native void n_addFooterView(View v);

	/**
	 * The returned value is whatever the native side reports as the removal result.
	 */
	public boolean removeFooterView(View v) {
		return n_removeFooterView(v);
	}

	private native boolean n_removeFooterView(View v);

	/**
	 * The return value decides whether the touch event counts as consumed. Returning false lets
	 * the event go to the parent.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return n_onTouchEvent(event);
	}

	private native boolean n_onTouchEvent(MotionEvent event);

	/**
	 * These are the OnScrollListener callbacks. The counts are passed through unchanged.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		n_onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	private native void n_onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount);

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		n_onScrollStateChanged(view, scrollState);
	}

	private native void n_onScrollStateChanged(AbsListView view, int scrollState);

	/**
	 * A raw list that is created lazily on the first add. It holds strong references so the stored
	 * objects stay reachable for as long as this view does.
	 */
	ArrayList refList;

	/**
	 * Duplicates are kept, and each call appends one more reference.
	 */
	public void monodroidAddReference(java.lang.Object obj) {
		if (refList == null)
			refList = new ArrayList();
		refList.add(obj);
	}

	/**
	 * Clearing an uncreated list does nothing. After a clear, the list object is kept for later
	 * adds.
	 */
	public void monodroidClearReferences() {
		if (refList != null)
			refList.clear();
	}
}
