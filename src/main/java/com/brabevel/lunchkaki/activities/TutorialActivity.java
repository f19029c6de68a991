/*
 * Builds a swipeable image tutorial from a ViewFlipper and a row of indicator dots. onCreate adds
 * one image page and one dot per entry in the image list, in the same order, so a dot's index in
 * list_dots equals its page's child index in the flipper. Every touch on the flipper goes to a
 * GestureDetector, whose onFling flips pages and keeps the active dot in step with the displayed
 * child.
 */
package com.brabevel.lunchkaki.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.helpers.ActivityHistoryManager;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AbstractActivity {
	private ViewFlipper mViewFlipper;
	/**
	 * Indicator dots, one per flipper page, indexed the same as the flipper's children.
	 */
	private List<LinearLayout> list_dots = new ArrayList<LinearLayout>();
	private LinearLayout dot_flipper;
	/**
	 * Minimum horizontal travel in pixels between the fling's start and end points.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * Minimum horizontal fling speed in pixels per second.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private Animation.AnimationListener mAnimationListener;
	private Context mContext;
	private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());

	class SwipeGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Clears the current page's dot before deciding direction; a successful flip then
				// marks the new page's dot.
				list_dots.get(mViewFlipper.getDisplayedChild()).setBackgroundResource(R.drawable.dot_normal);
				// A leftward fling (start x greater than end x) advances to the next page.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,R.anim.left_in));
					mViewFlipper.setOutAnimation( AnimationUtils.loadAnimation(mContext,R.anim.left_out));
					mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
					mViewFlipper.showNext();
					list_dots.get(mViewFlipper.getDisplayedChild()).setBackgroundResource(R.drawable.dot_active);
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,R.anim.right_in));
					mViewFlipper.setOutAnimation( AnimationUtils.loadAnimation(mContext,R.anim.right_out));
					mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
					mViewFlipper.showPrevious();
					list_dots.get(mViewFlipper.getDisplayedChild()).setBackgroundResource(R.drawable.dot_active);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns false when the gesture is not a qualifying horizontal fling.
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_no_bottom);
		super.handleBody(
				R.layout.activity_tutorial
		);
		ActivityHistoryManager.addNewActivity(this);
		super.setHeaderTitle(R.string.title_activity_tutorial);
		List<Integer> tutorial_images = new ArrayList<Integer>();
		mContext = this;
		mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		dot_flipper = (LinearLayout)findViewById(R.id.dot_flipper);
		
		// Each dot is a 10 dp square with 5 dp of space on either side.
		int width = convertDpToPx(10);
		int width_margin = convertDpToPx(5);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
		lp.setMargins(width_margin, 0, width_margin, 0);
		for (int i = 0; i < tutorial_images.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(tutorial_images.get(i));
			imageView.setScaleType(ScaleType.FIT_XY);
			mViewFlipper.addView(imageView);
			LinearLayout dot = new LinearLayout(this);
			dot.setLayoutParams(lp);
			dot.setBackgroundResource(R.drawable.dot_normal);
			dot_flipper.addView(dot);
			list_dots.add(dot);
		}
		// The first page is shown first, so its dot starts active; the check avoids get(0) on an
		// empty list.
		if (!list_dots.isEmpty()) {
			list_dots.get(0).setBackgroundResource(R.drawable.dot_active);
		}

		mViewFlipper.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// Consuming every event keeps the flipper receiving the whole gesture, from down
				// to up, so the detector can recognise a fling.
				return true;
			}
		});
		mAnimationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		};
	}
}
