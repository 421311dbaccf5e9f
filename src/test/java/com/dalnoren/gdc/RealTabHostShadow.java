package com.dalnoren.gdc;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up: replaces Robolectric's ShadowTabHost, whose getTabWidget looks the tab bar up in
 * the activity (not yet attached while a layout's fragment inflates) and whose addTab adds no
 * indicator, so the real TabHost code runs as on a device.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}
}
