/*
 * A plain contact holder whose text fields start empty rather than null and whose id starts at 0.
 */
package com.ixtevik.taghvimeshift.data;

public final class Colleague {
    public long id;
    public String team = "";
    public String name = "";
    public String role = "";
    public String mobile1 = "";
    public String mobile2 = "";
    public String phone = "";
    public String info = "";
}
