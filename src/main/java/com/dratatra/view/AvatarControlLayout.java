/*
 * Places and re-images four overlay buttons according to the device orientation code and whether a
 * GeoDrawable is currently selected. The view joins GlobalStore's orientation listeners at
 * construction. Each orientation callback, and the call at the end of injectButton, goes through
 * updateLayout. updateLayout sets button visibility and then hands off to one of two rule
 * builders. Both builders fetch LayoutParams by child index, rewrite the RelativeLayout rules they
 * use and reapply them. The placement therefore depends only on the current orientation and on
 * GeoDrawable's static state, not on earlier calls.
 */
package com.dratatra.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dratatra.R;
import com.dratatra.activity.GlobalStore;
import com.dratatra.events.OrientationChangedListener;
import com.dratatra.view.gl.GeoDrawable;

/**
 * Child indices are tied to buttons. The params of child 0 are applied to the gather button, child
 * 1 to speak, child 2 to view and child 3 to chain. The layout must therefore hold at least four
 * children, in that order, and they must be the same buttons later passed to injectButton.
 */
public class AvatarControlLayout extends RelativeLayout implements
		OrientationChangedListener {

	/**
	 * All four fields are assigned only in injectButton. The speak, view and chain buttons must
	 * carry the ids speakbt, viewbt and chainbt, because the ABOVE, BELOW, LEFT_OF and RIGHT_OF
	 * rules find their anchors by those resource ids.
	 */
	ImageButton gatherBt;
	ImageButton speakBt;
	ImageButton viewBt;
	ImageButton chainBt;

	/**
	 * Used when the view is inflated from XML. Like the one-argument constructor, it registers for
	 * orientation events through init.
	 */
	public AvatarControlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AvatarControlLayout(Context context) {
		super(context);
		init(context);
	}

	/**
	 * This registers during construction, so orientation callbacks can arrive before injectButton.
	 * The button fields are null until then, and updateLayout would throw. The registration ends
	 * when the view leaves its window.
	 */
	private void init(Context context) {
		GlobalStore.getInstance().addOrientationChangedListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// init runs only from the constructors, so a view that is detached and later reattached no
		// longer receives orientation callbacks.
		GlobalStore.getInstance().removeOrientationChangedListener(this);
	}

	/**
	 * Every argument must be non-null, since each is dereferenced right away. The transparent
	 * background leaves only the image resource visible, and that image is swapped per orientation
	 * and state below.
	 */
	public void injectButton(ImageButton gather, ImageButton speak,
			ImageButton view, ImageButton chain) {
		viewBt = view;
		viewBt.setBackgroundColor(Color.TRANSPARENT);
		speakBt = speak;
		speakBt.setBackgroundColor(Color.TRANSPARENT);
		chainBt = chain;
		chainBt.setBackgroundColor(Color.TRANSPARENT);
		gatherBt = gather;
		gatherBt.setBackgroundColor(Color.TRANSPARENT);

		// Applies the layout for the current selection now instead of waiting for the next change.
		updateLayout(GlobalStore.getInstance().getOrientation());
	}

	@Override
	public void orientation(int layout) {
		updateLayout(layout);
	}

	/**
	 * The selection is read fresh on each call. A selection change that comes without an
	 * orientation change is therefore only shown when something calls this public method. For
	 * example, once the selection is cleared, speak, chain and view become GONE, and gather stays
	 * VISIBLE and moves to the corner. For a code outside the four layout constants, visibility
	 * still changes but neither builder's switch matches, so the images and positions keep their
	 * previous values.
	 */
	public void updateLayout(int layout) {
		GeoDrawable geo = GeoDrawable.getSelected();
		if (geo != null) {
			speakBt.setVisibility(View.VISIBLE);
			chainBt.setVisibility(View.VISIBLE);
			viewBt.setVisibility(View.VISIBLE);
			gatherBt.setVisibility(View.VISIBLE);
			updateAvatarControls(layout, geo);
		} else {
			speakBt.setVisibility(View.GONE);
			chainBt.setVisibility(View.GONE);
			viewBt.setVisibility(View.GONE);
			// The gather button is visible in both branches; it is the only control shown without
			// a selection.
			gatherBt.setVisibility(View.VISIBLE);
			updateGeneralControls(layout);
		}
	}

	// layout codes: 0 = portrait up, 1 = landscape up, 2 = portrait down,
	// 3 = landscape down
	private void updateGeneralControls(int layout) {
		// With no selection, the gather button sits alone in the corner that the speak button
		// starts from in avatar mode. That corner is bottom-left for portrait up, top-left for
		// landscape up, top-right for portrait down and bottom-right for landscape down.
		RelativeLayout.LayoutParams lp;
		boolean isGathered = GeoDrawable.isGeoGathered();
		switch (layout) {
		case GlobalStore.LAYOUT_PORTRAIT_UP:
			// gather button
			if (isGathered)
				gatherBt.setImageResource(R.drawable.gather_sel_pu);
			else
				gatherBt.setImageResource(R.drawable.gather_pu);

			// These LayoutParams are changed in place and reused on every call. Every rule,
			// including the sibling anchors set only in avatar mode (such as ABOVE chainbt), is
			// therefore reset here. An anchor of 0 turns a rule off; without these resets the
			// gather button would stay positioned against the now hidden chain button.
			lp = (RelativeLayout.LayoutParams) getChildAt(0).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.LEFT_OF,
					0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);
			// Reapplying the changed params makes RelativeLayout lay this child out again with the
			// new rules.
			updateViewLayout(gatherBt, lp);
			break;
		case GlobalStore.LAYOUT_LANDSCAPE_UP:
			// gather button
			if (isGathered)
				gatherBt.setImageResource(R.drawable.gather_sel_lu);
			else
				gatherBt.setImageResource(R.drawable.gather_lu);

			lp = (RelativeLayout.LayoutParams) getChildAt(0).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.LEFT_OF,
					0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);
			updateViewLayout(gatherBt, lp);
			break;
		case GlobalStore.LAYOUT_PORTRAIT_DOWN:
			// gather button
			if (isGathered)
				gatherBt.setImageResource(R.drawable.gather_sel_pd);
			else
				gatherBt.setImageResource(R.drawable.gather_pd);

			lp = (RelativeLayout.LayoutParams) getChildAt(0).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			lp.addRule(RelativeLayout.LEFT_OF,
					0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);
			updateViewLayout(gatherBt, lp);
			break;
		case GlobalStore.LAYOUT_LANDSCAPE_DOWN:
			// gather button
			if (isGathered)
				gatherBt.setImageResource(R.drawable.gather_sel_ld);
			else
				gatherBt.setImageResource(R.drawable.gather_ld);

			lp = (RelativeLayout.LayoutParams) getChildAt(0).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			lp.addRule(RelativeLayout.LEFT_OF,
					0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);			
			updateViewLayout(gatherBt, lp);
			break;
		}
	}

	/**
	 * With a selection, the four buttons form a chain that starts at one corner and runs along an
	 * edge: speak, then view, then chain, then gather. Portrait up builds a column upward along
	 * the left edge from bottom-left. Landscape up builds a row rightward along the top from
	 * top-left. Portrait down builds a column downward along the right edge from top-right.
	 * Landscape down builds a row leftward along the bottom from bottom-right.
	 */
	private void updateAvatarControls(int layout, GeoDrawable geo) {
		RelativeLayout.LayoutParams lp;
		// The three state flags are read once per call, so all four images reflect a single
		// snapshot. Speaking picks the thead_sp_ image, following picks chain rather than unchain,
		// and gathered picks gather_sel.
		boolean isFollowing = (geo != null && geo.isFollowing());
		boolean isSpeaking = GeoDrawable.isIsspeaking();
		boolean isGathered = GeoDrawable.isGeoGathered();
		switch (layout) {
		case GlobalStore.LAYOUT_PORTRAIT_UP:
			// speak button
			if (isSpeaking)
				speakBt.setImageResource(R.drawable.thead_sp_selpu);
			else
				speakBt.setImageResource(R.drawable.thead_selpu);

			// Only the four parent-alignment rules are written for the speak button. It anchors
			// the chain, so no sibling rule is set on it anywhere in this class.
			lp = (RelativeLayout.LayoutParams) getChildAt(1).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			updateViewLayout(speakBt, lp);

			// view button
			viewBt.setImageResource(R.drawable.view_selpu);

			lp = (RelativeLayout.LayoutParams) getChildAt(2).getLayoutParams();
			// Both parent top and bottom are cleared, so the vertical position comes only from the
			// ABOVE speakbt rule; parent-left keeps the button in the left column.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, R.id.speakbt);
			updateViewLayout(viewBt, lp);

			// chain button
			if (isFollowing)
				chainBt.setImageResource(R.drawable.chain_selpu);
			else
				chainBt.setImageResource(R.drawable.unchain_selpu);

			lp = (RelativeLayout.LayoutParams) getChildAt(3).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, R.id.viewbt);
			updateViewLayout(chainBt, lp);

			// gather button
			if (isGathered)
				gatherBt.setImageResource(R.drawable.gather_sel_pu);
			else
				gatherBt.setImageResource(R.drawable.gather_pu);

			// The gather button closes the chain, so it is placed relative to chainbt instead of
			// the parent edge it uses when no selection exists.
			lp = (RelativeLayout.LayoutParams) getChildAt(0).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, R.id.chainbt);
			updateViewLayout(gatherBt, lp);

			break;
		case GlobalStore.LAYOUT_LANDSCAPE_UP:
			// speak button
			if (isSpeaking)
				speakBt.setImageResource(R.drawable.thead_sp_sellu);
			else
				speakBt.setImageResource(R.drawable.thead_sellu);

			// In landscape up the speak button is pinned top-left, and each following button is
			// aligned to the top and placed RIGHT_OF the one before it.
			lp = (RelativeLayout.LayoutParams) getChildAt(1).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			updateViewLayout(speakBt, lp);

			// view button
			viewBt.setImageResource(R.drawable.view_sellu);

			// ALIGN_PARENT_LEFT is cleared here because the horizontal position now comes from
			// RIGHT_OF speakbt; left over from portrait up, it would compete with that anchor.
			lp = (RelativeLayout.LayoutParams) getChildAt(2).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.speakbt);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);
			updateViewLayout(viewBt, lp);

			// chain button
			if (isFollowing)
				chainBt.setImageResource(R.drawable.chain_sellu);
			else
				chainBt.setImageResource(R.drawable.unchain_sellu);

			lp = (RelativeLayout.LayoutParams) getChildAt(3).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.viewbt);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);
			updateViewLayout(chainBt, lp);

			// gather button
			if (isGathered)
				gatherBt.setImageResource(R.drawable.gather_sel_lu);
			else
				gatherBt.setImageResource(R.drawable.gather_lu);

			lp = (RelativeLayout.LayoutParams) getChildAt(0).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.chainbt);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);
			updateViewLayout(gatherBt, lp);

			break;
		case GlobalStore.LAYOUT_PORTRAIT_DOWN:
			// speak button
			if (isSpeaking)
				speakBt.setImageResource(R.drawable.thead_sp_selpd);
			else
				speakBt.setImageResource(R.drawable.thead_selpd);

			// In portrait down the speak button is pinned top-right, and each following button is
			// aligned right and placed BELOW the one before it.
			lp = (RelativeLayout.LayoutParams) getChildAt(1).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			updateViewLayout(speakBt, lp);

			// view button
			viewBt.setImageResource(R.drawable.view_selpd);

			lp = (RelativeLayout.LayoutParams) getChildAt(2).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);
			lp.addRule(RelativeLayout.BELOW, R.id.speakbt);
			updateViewLayout(viewBt, lp);

			// chain button
			if (isFollowing)
				chainBt.setImageResource(R.drawable.chain_selpd);
			else
				chainBt.setImageResource(R.drawable.unchain_selpd);

			lp = (RelativeLayout.LayoutParams) getChildAt(3).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, R.id.viewbt);
			lp.addRule(RelativeLayout.ABOVE, 0);
			updateViewLayout(chainBt, lp);

			// gather button
			if (isGathered)
				gatherBt.setImageResource(R.drawable.gather_sel_pd);
			else
				gatherBt.setImageResource(R.drawable.gather_pd);

			lp = (RelativeLayout.LayoutParams) getChildAt(0).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, R.id.chainbt);
			lp.addRule(RelativeLayout.ABOVE, 0);
			updateViewLayout(gatherBt, lp);

			break;
		case GlobalStore.LAYOUT_LANDSCAPE_DOWN:
			// speak button
			if (isSpeaking)
				speakBt.setImageResource(R.drawable.thead_sp_selld);
			else
				speakBt.setImageResource(R.drawable.thead_selld);

			// In landscape down the speak button is pinned bottom-right, and each following button
			// is aligned to the bottom and placed LEFT_OF the one before it.
			lp = (RelativeLayout.LayoutParams) getChildAt(1).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			updateViewLayout(speakBt, lp);

			// view button
			viewBt.setImageResource(R.drawable.view_selld);

			lp = (RelativeLayout.LayoutParams) getChildAt(2).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.speakbt);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);
			updateViewLayout(viewBt, lp);

			// chain button
			if (isFollowing)
				chainBt.setImageResource(R.drawable.chain_selld);
			else
				chainBt.setImageResource(R.drawable.unchain_selld);

			lp = (RelativeLayout.LayoutParams) getChildAt(3).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.viewbt);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);
			updateViewLayout(chainBt, lp);

			// gather button
			if (isGathered)
				gatherBt.setImageResource(R.drawable.gather_sel_ld);
			else
				gatherBt.setImageResource(R.drawable.gather_ld);

			lp = (RelativeLayout.LayoutParams) getChildAt(0).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					0);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.chainbt);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);
			updateViewLayout(gatherBt, lp);

			break;
		}

	}
}
