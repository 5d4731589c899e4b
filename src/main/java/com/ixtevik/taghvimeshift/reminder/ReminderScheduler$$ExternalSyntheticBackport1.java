/*
 * Declares an empty final class in the reminder package, with no members or behavior.
 */
package com.ixtevik.taghvimeshift.reminder;

public final class ReminderScheduler$$ExternalSyntheticBackport1 {}
