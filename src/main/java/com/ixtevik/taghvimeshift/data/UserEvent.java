/*
 * Mutable holder for one user event's id, date, holiday flag and title.
 */
package com.ixtevik.taghvimeshift.data;

public final class UserEvent {
    public long id;
    public int year, month, day;
    public boolean holiday;
    public String title = "";
}
