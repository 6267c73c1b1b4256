// Stand-in for Google+'s +1 button, not the real library: a frame holding a plain "+1" Button. A tap hands the click listener a
// VIEW intent for the button's URL; it reaches no server and draws no annotation.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {
	public static final int ANNOTATION_INLINE = 2;
	public static final int SIZE_STANDARD = 3;

	public interface OnPlusOneClickListener {
		void onPlusOneClick(Intent intent);
	}

	private String url = null;
	private OnPlusOneClickListener listener = null;

	public PlusOneButton(Context context) {
		super(context);
		Button button = new Button(context);
		button.setText("+1");
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null && url != null) listener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		addView(button);
	}

	// Annotation style: the stand-in shows none
	public void setAnnotation(int annotation) {
	}

	// Button size: the stand-in keeps one size
	public void setSize(int size) {
	}

	public void setOnPlusOneClickListener(OnPlusOneClickListener l) {
		listener = l;
	}

	public void initialize(String url, OnPlusOneClickListener l) {
		this.url = url;
		listener = l;
	}
}
