package net.melvirix.android.jade.models;

import java.util.Map;

/** An experience as the API serves it. */
public class Experience {
    public String _id;
    public String name;
    public Map<String, Resource> resources;
}
