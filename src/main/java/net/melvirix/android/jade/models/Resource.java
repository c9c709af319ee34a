package net.melvirix.android.jade.models;

/** A file of an experience. */
public class Resource {
    public String url;
}
