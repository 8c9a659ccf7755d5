/*
 * Sends login-related requests to the API and routes the results to listeners. Each request method
 * builds a Request with its parameters and a URL of api_url plus an endpoint string, then runs a
 * Connection on a new thread. Most methods hand results straight to the listener set by
 * setListenerInterface. loginRememberUser instead goes through the private checkUserTokenListener,
 * which stores or clears user data in UserPreferences and reports through the
 * DataFunctionListener. checkUserLogin only reads the stored token and sends no request.
 */
package com.lanbetra.synerise.DataFunction;

import android.content.Context;

import com.lanbetra.synerise.Application;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Connection;
import com.lanbetra.synerise.comunication.Request;
import com.lanbetra.synerise.comunication.Response;
import com.lanbetra.synerise.interfaces.SpecialUserData;
import com.lanbetra.synerise.user.data.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasa odpowiedzialna za wszelkie operacje logowania w systemie
 */
public class LoginFunction {

    private Context context;
    private DataFunctionListener dataFunctionListener;
    /**
     * Each request method takes this value when it builds its request, so setListenerInterface
     * must run first; a later change does not reach requests already started.
     */
    private CommunicationListenerInterface listenerInterface;

    public LoginFunction(Context c){
        context = c;
    }

    /**
     * Logowanie za pomocą facebooka
     * @param token - Token facebooka
     */
    public void loginViaFacebook(String token){
        Request request = new Request();
        // The token is sent unchanged as accessToken; this class stores nothing from the reply,
        // which goes entirely to listenerInterface.
        request.addParam("accessToken", token);
        request.setUrl(context.getString(R.string.api_url) + context.getString(R.string.login_via_facebook));
        request.setType(1);
        request.setMethod(2);
        Connection connection = new Connection(context, request);
        connection.setListenerInterface(listenerInterface);
        Thread thread = new Thread(connection);
        thread.start();
    }

    /**
     * Sprawdzenie aktualnego stanu tokena logowania
     */
    public void loginRememberUser(){
        UserPreferences pref = new UserPreferences(context);
        // With no stored token an empty token is still sent, and the server's answer decides what
        // happens to the stored data.
        String userToken = pref.getUserString(UserPreferences.USER_LOGIN_TOKEN, "");
        Request request = new Request();
        request.setType(1);
        request.setMethod(2);
        request.addParam("token", userToken);
        // Unlike the other requests in this class, caching is explicitly turned off for the token
        // check.
        request.setCache(false);
        request.setUrl(context.getString(R.string.api_url) + context.getString(R.string.login_via_remember));
        Connection connection = new Connection(context, request);
        // The result goes to checkUserTokenListener, not to listenerInterface, so a caller hears
        // of it only through setDataFunctionListener.
        connection.setListenerInterface(checkUserTokenListener);
        Thread thread = new Thread(connection);
        thread.start();
    }

    /**
     *
     * Funkcja sprawdza czy uzytkownik aktualnie jest zalogowany
     * @return
     */
    public boolean checkUserLogin(){
        UserPreferences pref = new UserPreferences(context);
        String userToken = pref.getUserString(UserPreferences.USER_LOGIN_TOKEN, "");
        // Only a blank token counts as logged out: "" and "   " give false and any other text
        // gives true. The server is not asked here.
        if(userToken.trim().equals("")){
            return false;
        }
        return true;
    }

    /**
     * Logowanie za pomocą email i hasła
     * @param email
     * @param password
     */
    public void loginViaEmail(String email, String password){
        Request request = new Request();
        request.setMethod(2);
        request.setType(1);
        request.addParam("email", email);
        request.addParam("password", password);
        request.setUrl(context.getString(R.string.api_url) + context.getString(R.string.login_via_data));
        Connection connection = new Connection(context, request);
        connection.setListenerInterface(listenerInterface);
        Thread thread = new Thread(connection);
        thread.start();
    }

    /**
     * Przypomnienie hasła
     * @param email
     */
    public void resetPassword(String email){
        Request request = new Request();
        request.setMethod(2);
        request.setType(1);
        request.addParam("email", email);
        request.setUrl(context.getString(R.string.api_url) + context.getString(R.string.reset_password));
        Connection connection = new Connection(context, request);
        connection.setListenerInterface(listenerInterface);
        Thread thread = new Thread(connection);
        thread.start();
    }

    /**
     * Zmiana hasła
     * @param new_password
     * @param old_password
     */
    public void changePassword(String new_password, String old_password){
        Request request = new Request();
        request.setType(1);
        request.setMethod(2);
        // The stored login token goes with the request; if none is stored, an empty token is sent.
        request.addParam("login_token", new UserPreferences(context).getUserString(UserPreferences.USER_LOGIN_TOKEN, ""));
        request.addParam("old_password", old_password);
        request.addParam("new_password", new_password);
        request.setUrl(context.getString(R.string.api_url) + context.getString(R.string.change_password_action));
        Connection connection = new Connection(context, request);
        connection.setListenerInterface(listenerInterface);
        Thread thread = new Thread(connection);
        thread.start();
    }



    public void setListenerInterface(CommunicationListenerInterface listenerInterface) {
        this.listenerInterface = listenerInterface;
    }

    /**
     * Po sprawdzeniu tokena logowania funkcja wykonuje callback sprawdzająca token logowanego uzytkownika
     */
    private CommunicationListenerInterface checkUserTokenListener = new CommunicationListenerInterface() {
        @Override
        public void SuccessLoadData(Response response) {
            try {

                // A missing status key throws JSONException and ends in the catch below, which
                // also clears the user data.
                String status = response.getJsonResponse().getString("status");
                UserPreferences prefs = new UserPreferences(context);
                if(!status.equals("ok")){
                    // Any status other than "ok" wipes every stored user value, which logs the
                    // user out locally.
                    prefs.clearAllUserData();
                    if (dataFunctionListener != null) {
                        dataFunctionListener.errorLoadData("");
                    }
                }else{
                    //zapisujemy dane uzytkownika
                    JSONObject userData = response.getJsonResponse().getJSONObject("user_data");
                    prefs.addUserPreferences(UserPreferences.USER_FAMILY_NAME, userData.getString("lastname"));
                    prefs.addUserPreferences(UserPreferences.USER_FIRST_NAME, userData.getString("firstname"));
                    prefs.addUserPreferences(UserPreferences.USER_EMAIL, userData.getString("email"));

                    if(userData.has("facebook_connect")){
                        // A missing facebook_connect is stored as 1; if present it must be an
                        // integer, or the whole reply fails as a JSON error.
                        prefs.addUserPreferences(UserPreferences.USER_CONNECT_FACEBOOK_PREF, userData.getInt("facebook_connect"));
                    }else{
                        prefs.addUserPreferences(UserPreferences.USER_CONNECT_FACEBOOK_PREF, 1);
                    }

                    // The application context must be com.lanbetra.synerise.Application or a
                    // subclass, or this cast throws. An empty or absent user_data_function entry
                    // skips the hook.
                    String userDataString = ((Application)context.getApplicationContext()).getConfigValue("user_data_function", "");
                    SpecialUserData specialUserData = null;
                    if(!userDataString.equals("")){
                        try {
                            // The configured name must be a class with a public no-argument
                            // constructor; an instance that is not a SpecialUserData is ignored,
                            // like a failed load.
                            Object obj = Class.forName(userDataString).newInstance();
                            if(obj instanceof SpecialUserData){
                                specialUserData = (SpecialUserData)obj;
                            }

                        } catch (InstantiationException e) {
                            specialUserData = null;
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            specialUserData = null;
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            specialUserData = null;
                            e.printStackTrace();
                        }
                    }

                    if(specialUserData != null){
                        // The hook receives the whole reply, not only user_data, after the three
                        // basic fields have been saved.
                        specialUserData.setSpecialUserData(response.getJsonResponse(), context);
                    }
                    //jesli brak bledu, idziemy dalej
                    if (dataFunctionListener != null) {
                        dataFunctionListener.successLoadData();
                    }
                }


            } catch (JSONException e) {
                // A JSON error after some fields were saved still clears all user data, so no
                // partial profile remains.
                e.printStackTrace();
                UserPreferences pref = new UserPreferences(context);
                pref.clearAllUserData();
                if (dataFunctionListener != null) {
                    dataFunctionListener.errorLoadData("");
                }
            }
        }

        @Override
        public void ErrorLoadData(Response response) {
            UserPreferences pref = new UserPreferences(context);
            // A failed request logs the user out locally, just as a rejected token does.
            pref.clearAllUserData();
            if (dataFunctionListener != null) {
                dataFunctionListener.errorLoadData("");
            }
        }

        @Override
        public void NoConnection() {
            // No connection leaves the stored data untouched, so checkUserLogin still reports the
            // user as logged in.
            if (dataFunctionListener != null) {
                dataFunctionListener.noConnection();
            }
        }

    };

    public DataFunctionListener getDataFunctionListener() {
        return dataFunctionListener;
    }

    /**
     * Only checkUserTokenListener reports to this listener; the other request methods report
     * through listenerInterface.
     */
    public void setDataFunctionListener(DataFunctionListener dataFunctionListener) {
        this.dataFunctionListener = dataFunctionListener;
    }
}
