package com.cybefen.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.cybefen.sdk.R;

/**
 * The binding of res/layout/view_payment_card.xml, as view binding generates it.
 */
public final class ViewPaymentCardBinding {

	private final FrameLayout rootView;

	public final ImageView icNFCFlag;

	public final ProgressBar icNFCScanningProgress;

	public final View viewNFCTransparentBack;

	public final WebView webView;

	private ViewPaymentCardBinding(FrameLayout rootView) {
		this.rootView = rootView;
		this.icNFCFlag = rootView.findViewById(R.id.icNFCFlag);
		this.icNFCScanningProgress = rootView.findViewById(R.id.icNFCScanningProgress);
		this.viewNFCTransparentBack = rootView.findViewById(R.id.viewNFCTransparentBack);
		this.webView = rootView.findViewById(R.id.webView);
	}

	public FrameLayout getRoot() {
		return rootView;
	}

	public static ViewPaymentCardBinding inflate(LayoutInflater inflater, ViewGroup parent,
			boolean attachToParent) {
		View root = inflater.inflate(R.layout.view_payment_card, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return new ViewPaymentCardBinding((FrameLayout) root);
	}
}
