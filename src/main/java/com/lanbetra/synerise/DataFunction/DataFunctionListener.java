/*
 * Callbacks a data loader uses to report failure, success or no connection.
 */
package com.lanbetra.synerise.DataFunction;

public interface DataFunctionListener {
    public void errorLoadData(String error);
    public void successLoadData();
    public void noConnection();
}
