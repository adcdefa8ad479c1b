/*
 * Shows a sheet of buttons over the activity by adding a fragment that has no view of its own.
 * Builder.show copies its settings into the new fragment and marks it not dismissed.
 * onActivityCreated then builds a dim full-screen background and a button panel and adds both
 * straight to the window's decor view. onClick reports another button's index, clears isCancel and
 * calls dismiss, which removes the fragment. onDestroyView then takes the views off the decor view
 * and reports onDismiss with isCancel.
 */
package com.lanlaren.wisecity.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A sheet of buttons that rises from the bottom of the screen, over a dimmed background. It is a
 * fragment of the activity while it shows; the listener hears the tapped button and the dismissal.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	/**
	 * The cancel button gets this id and other button i gets this plus 1 plus i, so onClick can
	 * turn an id back into an index; BG_VIEW_ID sits below all of them.
	 */
	private static final int CANCEL_BUTTON_ID = 100;
	private static final int BG_VIEW_ID = 10;

	private String cancelButtonTitle;
	private String[] otherButtonTitles;
	private boolean cancelableOnTouchOutside;
	private ActionSheetListener listener;
	private FrameLayout rootView;
	/**
	 * Starts true, so only a sheet made by Builder.show, which sets it false, builds its views;
	 * dismiss also uses it to remove the fragment just once.
	 */
	private boolean dismissed = true;
	/**
	 * Stays true for the cancel button and the background; only another button's tap clears it
	 * before onDismiss reads it.
	 */
	private boolean isCancel = true;

	public static Builder createBuilder(FragmentActivity activity, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (dismissed) {
			// A fragment the system re-creates through the no-argument constructor still has
			// dismissed true and no titles, so it removes itself instead of showing an empty
			// sheet.
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			return;
		}
		rootView = new FrameLayout(getActivity());
		View bg = new View(getActivity());
		bg.setId(BG_VIEW_ID);
		bg.setBackgroundColor(Color.argb(136, 0, 0, 0));
		// The background is clickable so that taps outside the panel reach onClick, where
		// cancelableOnTouchOutside decides whether they dismiss.
		bg.setOnClickListener(this);
		rootView.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout panel = new LinearLayout(getActivity());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.parseColor("#EEEEEE"));
		panel.setPadding(20, 20, 20, 20);
		// A null title array adds no other buttons, and the cancel button always comes last;
		// titles {"A", "B"} get ids 101 and 102.
		for (int i = 0; otherButtonTitles != null && i < otherButtonTitles.length; i++) {
			panel.addView(createButton(otherButtonTitles[i], CANCEL_BUTTON_ID + 1 + i, Color.BLACK));
		}
		panel.addView(createButton(cancelButtonTitle, CANCEL_BUTTON_ID, Color.RED));
		rootView.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		((ViewGroup) getActivity().getWindow().getDecorView()).addView(rootView);
	}

	private Button createButton(String title, int id, int textColor) {
		Button button = new Button(getActivity());
		button.setId(id);
		button.setText(title);
		button.setTextColor(textColor);
		button.setOnClickListener(this);
		return button;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == BG_VIEW_ID && !cancelableOnTouchOutside) {
			return;
		}
		if (v.getId() != BG_VIEW_ID && v.getId() != CANCEL_BUTTON_ID) {
			if (listener != null) {
				// The second other button, id 102, reports 102 − 100 − 1 = 1.
				listener.onOtherButtonClick(this, v.getId() - CANCEL_BUTTON_ID - 1);
			}
			isCancel = false;
		}
		dismiss();
	}

	public void dismiss() {
		if (dismissed) {
			return;
		}
		dismissed = true;
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}

	@Override
	public void onDestroyView() {
		if (rootView != null && rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		if (listener != null) {
			listener.onDismiss(this, isCancel);
		}
		super.onDestroyView();
	}

	public static class Builder {
		private FragmentManager fragmentManager;
		private String cancelButtonTitle;
		private String[] otherButtonTitles;
		private boolean cancelableOnTouchOutside;
		private ActionSheetListener listener;

		public Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			cancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			otherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			this.listener = listener;
			return this;
		}

		public ActionSheet show() {
			ActionSheet sheet = new ActionSheet();
			sheet.cancelButtonTitle = cancelButtonTitle;
			sheet.otherButtonTitles = otherButtonTitles;
			sheet.cancelableOnTouchOutside = cancelableOnTouchOutside;
			sheet.listener = listener;
			sheet.dismissed = false;
			// Added without a container under the tag "actionSheet"; commitAllowingStateLoss lets
			// it show even after the activity has saved its state.
			fragmentManager.beginTransaction().add(sheet, "actionSheet").commitAllowingStateLoss();
			return sheet;
		}
	}
}
