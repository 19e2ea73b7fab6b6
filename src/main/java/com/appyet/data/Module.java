package com.appyet.data;

public class Module {
    public long id;
    /** The address of the forum's mobile XML-RPC API. */
    public String url;
}
