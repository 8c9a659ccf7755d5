/*
 * Performs one HTTP exchange for a Request and routes the outcome to a listener. load does the
 * blocking work and dispatch picks the callback; run chains the two, moving dispatch to the main
 * looper, and AsyncConnection calls the same pair from its task. A null Response is the single
 * signal both for no network and for an IO failure.
 */
package com.lanbetra.synerise.comunication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.lanbetra.synerise.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a Request when run, on the caller's thread, and hands the result to the listener on the
 * main thread.
 */
public class Connection implements Runnable {

    private Context context;
    private Request request;
    private CommunicationListenerInterface listenerInterface;
    /**
     * When true, the business profile id from the manifest is sent as businessProfileId.
     */
    private boolean addParams = true;

    public Connection(Context c) {
        context = c;
    }

    public Connection(Context c, Request request) {
        context = c;
        this.request = request;
    }

    @Override
    public void run() {
        final Response response = load();
        // A fresh Handler on the main looper, so listener callbacks may touch views whatever
        // thread ran the request.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatch(response);
            }
        });
    }

    /**
     * Sends the request; null when there is no network or no answer.
     */
    protected Response load() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Checked before any url work, so an offline device never opens a connection and dispatch
        // reports NoConnection.
        if (network == null || !network.isConnected()) {
            return null;
        }
        // Copied so the added business profile id never lands in the Request's own map; insertion
        // order is kept for the query string.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>(request.getParams());
        if (addParams) {
            params.put("businessProfileId", Application.businessProfileId);
        }
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            String url = request.getUrl();
            // Method 2 sends the same query as a form body. Any other method appends it to the
            // url, after ? or after & when the url already has a query, so base?a=1 plus b=2
            // becomes base?a=1&b=2.
            if (request.getMethod() != 2 && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(request.isCache());
            if (request.getMethod() == 2) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up carry their body on the error stream, which may be null; other
            // codes read the input stream.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();
            }
            connection.disconnect();
            // The body is decoded as UTF-8 whatever the server declares.
            return new Response(code, body.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hands a result of load to the listener: none is no connection, 2xx success, else an error.
     */
    protected void dispatch(Response response) {
        // With no listener, the result is dropped silently, errors included.
        if (listenerInterface == null) {
            return;
        }
        if (response == null) {
            listenerInterface.NoConnection();
        } else if (response.getResponseCode() >= 200 && response.getResponseCode() < 300) {
            listenerInterface.SuccessLoadData(response);
        } else {
            listenerInterface.ErrorLoadData(response);
        }
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public void setListenerInterface(CommunicationListenerInterface listenerInterface) {
        this.listenerInterface = listenerInterface;
    }

    public void setAddParams(boolean addParams) {
        this.addParams = addParams;
    }
}
