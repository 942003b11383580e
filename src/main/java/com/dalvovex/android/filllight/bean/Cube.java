package com.dalvovex.android.filllight.bean;

/**
 * A light as stored in the cube table.
 */
public class Cube {
    public int id;
    public String name;
    public String address;
    /**
     * A gid of 0 marks a light that is in no group.
     */
    public long gid;
    public int connect;
}
