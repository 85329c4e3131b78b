/*
 * Positions three image buttons inside a RelativeLayout so that they follow the screen rotation
 * reported by GlobalStore, which calls back into this view once it is registered. injectButton
 * hands over the buttons, picks their images from the usage mode and applies the current
 * orientation at once; each later callback rebuilds the layout rules for all three. The buttons
 * must be children 0, 1 and 2 in create, list, help order, because rules are read from the child
 * index but applied to the button fields.
 */
package com.dratatra.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dratatra.R;
import com.dratatra.activity.GlobalStore;
import com.dratatra.events.OrientationChangedListener;

public class SensorLayout extends RelativeLayout implements
		OrientationChangedListener {
	private static final String TAG = "SensorLayout";
	/**
	 * Usage modes; any value other than USAGE_AUG gets the camera image and hides the list and
	 * help buttons.
	 */
	public static final int USAGE_AUG = 1;
	public static final int USAGE_CAMERA = 2;

	ImageButton createBt;
	ImageButton listBt;
	ImageButton helpBt;

	/**
	 * Stays USAGE_AUG until injectButton sets it.
	 */
	private int usage = USAGE_AUG;

	public SensorLayout(Context context) {
		super(context);
		init(context);
	}

	public SensorLayout(Context context, AttributeSet arrts) {
		super(context, arrts);
		init(context);
	}

	private void init(Context context) {
		// orientation() uses the button fields, which stay null until injectButton runs. The
		// registration ends when the view leaves its window.
		GlobalStore.getInstance().addOrientationChangedListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		GlobalStore.getInstance().removeOrientationChangedListener(this);
	}

	/**
	 * Must run before any orientation callback reaches this view. The create button needs id newb
	 * and the list button id listbt, since the other buttons' rules anchor to those ids.
	 */
	public void injectButton(ImageButton create, ImageButton list,
			ImageButton help, int usage) {
		this.usage = usage;

		createBt = create;
		// A fully transparent background, so only the image shows.
		createBt.setBackgroundColor(Color.TRANSPARENT);
		listBt = list;
		listBt.setBackgroundColor(Color.TRANSPARENT);
		helpBt = help;
		helpBt.setBackgroundColor(Color.TRANSPARENT);

		// INVISIBLE, unlike GONE, keeps list and help in the layout, so they still get positions
		// and images on each rotation.
		if (usage != USAGE_AUG) {
			createBt.setImageResource(R.drawable.cam);
			listBt.setVisibility(INVISIBLE);
			helpBt.setVisibility(INVISIBLE);

		}
		// Applies the current orientation now rather than waiting for the next change, so the
		// buttons start in the right place.
		orientation(GlobalStore.getInstance().getOrientation());
	}

	@Override
	public void orientation(int orientation) {
		// Each case reuses the same LayoutParams, so it resets every rule that another case sets:
		// 0 removes a rule and RelativeLayout.TRUE sets it. Dropping a reset leaves stale
		// anchors, e.g. both TOP and BOTTOM. Values without a case, such as the -1 that RadarView
		// treats as enlarged mode, leave the buttons where they are.
		switch (orientation) {
		// Column down the right edge: create at the top-right corner, list below it and help below
		// list, both held to the right edge.
		case Surface.ROTATION_0:
			// Outside AUG mode the create button keeps the camera image in every rotation; in AUG
			// mode its image is picked per rotation.
			if (usage == USAGE_AUG) {
				createBt.setImageResource(R.drawable.new_selpu);
			} else {
				createBt.setImageResource(R.drawable.cam);
			}
			// Child 0 is only ever given parent-edge rules, so resetting those four is enough for
			// it.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getChildAt(
					0).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

			updateViewLayout(createBt, lp);

			// List and help images change per rotation even while they are hidden.
			listBt.setImageResource(R.drawable.list_selpu);
			lp = (RelativeLayout.LayoutParams) getChildAt(1).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			// In every case the buttons chain create, list, help, each anchored to the one before
			// by id.
			lp.addRule(RelativeLayout.BELOW, R.id.newb);
			lp.addRule(RelativeLayout.ABOVE, 0);

			updateViewLayout(listBt, lp);

			helpBt.setImageResource(R.drawable.qmark_selpu);
			lp = (RelativeLayout.LayoutParams) getChildAt(2).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, R.id.listbt);
			lp.addRule(RelativeLayout.ABOVE, 0);

			updateViewLayout(helpBt, lp);

			break;
		// Row along the top from the left: create at the top-left corner, list to its right and
		// help to the right of list, both held to the top.
		case Surface.ROTATION_270:
			if (usage == USAGE_AUG) {
				createBt.setImageResource(R.drawable.new_selld);
			} else {
				createBt.setImageResource(R.drawable.cam);
			}

			lp = (RelativeLayout.LayoutParams) getChildAt(0).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

			updateViewLayout(createBt, lp);

			listBt.setImageResource(R.drawable.list_selld);
			lp = (RelativeLayout.LayoutParams) getChildAt(1).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.newb);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);

			updateViewLayout(listBt, lp);

			helpBt.setImageResource(R.drawable.qmark_selld);
			lp = (RelativeLayout.LayoutParams) getChildAt(2).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.listbt);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);

			updateViewLayout(helpBt, lp);

			break;
		// Column up the left edge: create at the bottom-left corner, list above it and help above
		// list, both held to the left edge.
		case Surface.ROTATION_180:
			if (usage == USAGE_AUG) {
				createBt.setImageResource(R.drawable.new_selpd);
			} else {
				createBt.setImageResource(R.drawable.cam);
			}
			lp = (RelativeLayout.LayoutParams) getChildAt(0).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

			updateViewLayout(createBt, lp);

			listBt.setImageResource(R.drawable.list_selpd);
			lp = (RelativeLayout.LayoutParams) getChildAt(1).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, R.id.newb);

			updateViewLayout(listBt, lp);

			helpBt.setImageResource(R.drawable.qmark_selpd);
			lp = (RelativeLayout.LayoutParams) getChildAt(2).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, R.id.listbt);

			updateViewLayout(helpBt, lp);

			break;
		// Row along the bottom from the right: create at the bottom-right corner, list to its left
		// and help to the left of list, both held to the bottom.
		case Surface.ROTATION_90:
			if (usage == USAGE_AUG) {
				createBt.setImageResource(R.drawable.new_sellu);
			} else {
				createBt.setImageResource(R.drawable.cam);
			}

			lp = (RelativeLayout.LayoutParams) getChildAt(0).getLayoutParams();

			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

			updateViewLayout(createBt, lp);

			listBt.setImageResource(R.drawable.list_sellu);
			lp = (RelativeLayout.LayoutParams) getChildAt(1).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.newb);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);

			updateViewLayout(listBt, lp);

			helpBt.setImageResource(R.drawable.qmark_sellu);
			lp = (RelativeLayout.LayoutParams) getChildAt(2).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.listbt);
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.BELOW, 0);
			lp.addRule(RelativeLayout.ABOVE, 0);

			updateViewLayout(helpBt, lp);
			break;
		}

	}

}
