/*
 * A day's occasion with a title, holiday flag and a category that is never null.
 */
package com.ixtevik.taghvimeshift.core;

/** مناسبت روز. */
public final class Event {
    public final String title; public final boolean holiday; public final String category;
    public Event(String t, boolean h){this(t,h,"");} public Event(String t, boolean h, String c){title=t;holiday=h;category=c==null?"":c;}
}
