/*
 * Inherits all rendering unchanged. updateAll does not enumerate widgets registered under this
 * class.
 */
package com.ixtevik.taghvimeshift.widget;

public final class ShiftWidgetProviderMedium extends ShiftWidgetProvider {}
