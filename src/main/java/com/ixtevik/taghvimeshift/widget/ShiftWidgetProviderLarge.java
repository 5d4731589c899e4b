/*
 * Subclass targeted by updateAll and the refresh broadcast. It inherits all rendering unchanged.
 */
package com.ixtevik.taghvimeshift.widget;

public final class ShiftWidgetProviderLarge extends ShiftWidgetProvider {}
