package com.telvazo.ui.views.flowgallery;

import android.view.View;

/**
 * Hears a FlowGallery's scrolling and the page it settles on.
 */
public interface FlowIndicator {
	public void setViewFlow(FlowGallery view);

	public void onSwitched(View view, int position);

	public void onScrolled(int h, int v, int oldh, int oldv);
}
