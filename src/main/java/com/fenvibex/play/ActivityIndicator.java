/*
 * Builds and shows a modal loading dialog: a 60dp coin image that spins around its centre without
 * stopping, with an optional two-line white caption below it. The static show overloads fill in
 * default arguments and all lead to the five-argument version. That version creates a new
 * instance, lays out the views in code, sets up cancellation and shows the dialog. The most
 * recently created instance is kept in a static field.
 */
package com.fenvibex.play;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityIndicator extends Dialog {

	/**
	 * Every call to getActivityIndicator overwrites this, so it refers only to the latest dialog,
	 * even while an earlier one is still on screen.
	 */
	static ActivityIndicator newActivityIndicator;

	public static ActivityIndicator getActivityIndicator(Context c) {
		newActivityIndicator = new ActivityIndicator(c);
		return newActivityIndicator;
	}

	public static ActivityIndicator show(Context context,
			CharSequence message) {
		return show(context, message, false);
	}

	public static ActivityIndicator show(Context context,
			CharSequence message, boolean indeterminate) {

		return show(context, message, indeterminate, false, null);
	}

	public static ActivityIndicator show(Context context,
			CharSequence message, boolean indeterminate, boolean cancelable) {

		return show(context, message, indeterminate, cancelable, null);
	}

	/**
	 * The back key cancels the dialog and calls cancelListener when one is given; touching outside
	 * the dialog does not cancel it.
	 */
	public static ActivityIndicator show(Context context,
			CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {

		ActivityIndicator dialog = getActivityIndicator(context);
		// Window features must be requested before any content is added, so this has to run before
		// addContentView below.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		TextView txtMsg = new TextView(context);
		txtMsg.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// Reserves two lines of height even for a one-line message.
		txtMsg.setLines(2);
		txtMsg.setTextColor(Color.WHITE);
		txtMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		txtMsg.setText(message);

		LinearLayout ln = new LinearLayout(context);
		ln.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		ln.setOrientation(LinearLayout.VERTICAL);
		ln.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageView img = new ImageView(context);
		img.setImageResource(R.drawable.nuts_coin);
		// The pivot at half the view's own width and height spins the coin about its centre.
		// Linear interpolation at 1200 ms per turn gives a constant 300 degrees per second.
		RotateAnimation rotation = new RotateAnimation(0.0f, 360.0f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1200);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatMode(RotateAnimation.INFINITE);
		rotation.setRepeatCount(RotateAnimation.INFINITE);
		img.startAnimation(rotation);

		// Converts 60dp to pixels for the current screen, e.g. 60 × density 2.0 = a 120 px square.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						60, context.getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						60, context.getResources().getDisplayMetrics()));

		img.setLayoutParams(layoutParams);
		ln.addView(img);
		// A null or empty message leaves only the spinning image.
		if (!TextUtils.isEmpty(message))
			ln.addView(txtMsg);


		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(cancelListener);
		dialog.addContentView(ln, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		dialog.show();
		return dialog;
	}

	/**
	 * Applies the ActivityIndicatorStyle theme to the dialog window.
	 */
	public ActivityIndicator(Context context) {
		super(context, R.style.ActivityIndicatorStyle);
	}
}
