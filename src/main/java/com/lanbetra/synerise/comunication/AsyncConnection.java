/*
 * Runs a Connection's load off the main thread and its dispatch back on it. Context and listener
 * must be set before execute, because they are read when the task runs.
 */
package com.lanbetra.synerise.comunication;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Sends a Request as an AsyncTask through a Connection, with the result handed to the listener
 * from onPostExecute.
 */
public class AsyncConnection extends AsyncTask<Request, Void, Response> {

    private Context context;
    private CommunicationListenerInterface listenerInterface;
    private Connection connection;

    @Override
    protected Response doInBackground(Request... requests) {
        // Only the first request is sent; the Connection is kept in a field so onPostExecute
        // dispatches on the same object.
        connection = new Connection(context, requests[0]);
        connection.setListenerInterface(listenerInterface);
        return connection.load();
    }

    @Override
    protected void onPostExecute(Response response) {
        connection.dispatch(response);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListenerInterface(CommunicationListenerInterface listenerInterface) {
        this.listenerInterface = listenerInterface;
    }
}
