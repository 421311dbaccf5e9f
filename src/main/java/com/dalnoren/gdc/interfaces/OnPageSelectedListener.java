package com.dalnoren.gdc.interfaces;

/**
 * Told when a detail pager shows another page, so a list beside it can follow.
 */
public interface OnPageSelectedListener {
	public void onPageSelected(int position);
}
