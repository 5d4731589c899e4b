/*
 * Holds one shift plan row; displayName joins company and team, and Java string concatenation
 * prints "null" for either if unset.
 */
package com.ixtevik.taghvimeshift.data;

public final class ShiftPlan {
    public long id;
    public String company;
    public String team;
    public String pattern;
    public long anchorJdn;
    public boolean active;

    public String displayName() {
        return company + " — " + team;
    }
}
