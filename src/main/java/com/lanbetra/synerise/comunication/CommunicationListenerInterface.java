/*
 * Implemented by screens that start requests; Connection.dispatch calls at most one of these
 * methods per request.
 */
package com.lanbetra.synerise.comunication;

/**
 * Results of a request, delivered on the main thread: a 2xx answer, any other answer, or no
 * connection.
 */
public interface CommunicationListenerInterface {
    public void SuccessLoadData(Response response);
    public void ErrorLoadData(Response response);
    public void NoConnection();
}
