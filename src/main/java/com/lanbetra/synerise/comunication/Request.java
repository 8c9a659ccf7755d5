/*
 * Built up by callers through setters and addParam, then read by Connection.load, which copies the
 * params before adding its own.
 */
package com.lanbetra.synerise.comunication;

import java.util.LinkedHashMap;

/**
 * One request to the API: its url, method (2 posts a form, any other a GET), type, cache use and
 * its parameters in the order they were added.
 */
public class Request {

    private String url;
    private int method;
    private int type;
    private boolean cache;
    /**
     * Keyed by name, so adding a key again replaces its value but keeps its first position;
     * getParams hands out this map itself.
     */
    private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isCache() {
        return cache;
    }

    /**
     * Passed to setUseCaches on the HTTP connection.
     */
    public void setCache(boolean cache) {
        this.cache = cache;
    }
}
