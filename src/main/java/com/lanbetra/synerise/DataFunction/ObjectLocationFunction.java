/*
 * Loads nearby shop locations page by page from the API, saves each one locally and collects them
 * in one list. getLocations sends the current lat and lng with the next page number on a new
 * thread. listenerInterface merges the reply into stored ObjectLocationModel rows and the
 * arrayList field, then tells the DataFunctionListener. With no connection, the list is swapped
 * for the stored locations sorted by distance. getData, isMoreData and getCurrentPage expose the
 * state this leaves behind.
 */
package com.lanbetra.synerise.DataFunction;

import android.content.Context;
import android.util.Log;

import com.lanbetra.synerise.DataFunction.models.ObjectLocationModel;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Connection;
import com.lanbetra.synerise.comunication.Request;
import com.lanbetra.synerise.comunication.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasa odpowiedzialna za pobieranie listy lokalizacji salonów
 */
public class ObjectLocationFunction {

    private Context context;
    private DataFunctionListener dataFunctionListener;
    /**
     * Holds only the latest request's thread, which is the only one checkThreadStatus looks at.
     */
    private Thread thread;

    /**
     * Both start at 0.0, so setLat and setLng must be called before getLocations for a real
     * position to be sent.
     */
    private double lng, lat;

    private int pageLimit = 5;
    /**
     * Becomes false when a successful page returns no locations, or offline, when the list holds
     * every stored location. Nothing sets it back to true.
     */
    private boolean moreData = true;
    /**
     * getLocations increments this before sending, so the first request asks for page 1. A
     * request that fails or finds no connection takes it back, so a retry asks for that page again.
     */
    private int currentPage = 0;


    private CommunicationListenerInterface listenerInterface = new CommunicationListenerInterface() {


        @Override
        public void SuccessLoadData(Response response) {
            JSONObject object = response.getJsonResponse();
            try {
                // A missing status or location key, or any missing field read below, throws and
                // ends in the JSON error branch.
                String status = object.getString("status");
                if(status.equals("ok")){
                    JSONArray array = object.getJSONArray("location");
                    Log.i("DATA", array.toString());
                    // An empty page ends paging, and the listener is still told of success.
                    if(array.length() == 0){
                        moreData=false;
                    }
                    for(int i = 0; i < array.length(); i++){
                        JSONObject locationObject = array.getJSONObject(i);
                        // A location id that is already stored is updated in place rather than
                        // duplicated.
                        ObjectLocationModel location = ObjectLocationModel.getLocationByID(locationObject.getInt("id"));
                        if(location == null){
                            location = new ObjectLocationModel();
                            location.id = locationObject.getInt("id");
                        }

                        // Skipped ids are neither saved nor added to the list, yet a page holding
                        // only these still leaves moreData true.
                        if(
                                location.id == 242 ||
                                        location.id == 243
                        ){
                            // these locations are skipped
                        }else{
                            location.name = locationObject.getString("name");

                            location.address = locationObject.getString("address");
                            location.city = locationObject.getString("city");
                            location.postalCode = locationObject.getString("postal_code");
                            location.phoneNumber = locationObject.getString("phone");
                            location.email = locationObject.getString("email");

                            location.lat = locationObject.getDouble("lat");
                            location.lng = locationObject.getDouble("lng");

                            location.website = locationObject.getString("website");
                            location.state = locationObject.getString("state");
                            location.vatNum = locationObject.getString("vat_num");
                            location.description = locationObject.getString("description");

                            location.openSaturdayFrom = locationObject.getString("open_saturday_from");
                            location.openSaturdayTo = locationObject.getString("open_saturday_to");
                            location.openSundayFrom = locationObject.getString("open_sunday_from");
                            location.openSundayTo = locationObject.getString("open_sunday_to");
                            location.openWorkDaysFrom = locationObject.getString("open_workdays_from");
                            location.openWorkdaysTo = locationObject.getString("open_workdays_to");
                            location.setDistance(locationObject.getDouble("distance"));

                            // Each entry is saved as soon as it is filled, so a parse error later
                            // in the array keeps the entries already saved and listed.
                            location.save();

                            // Entries are appended, so the list grows across pages in the order
                            // the server sends them: five on page 1 and three on page 2 leave
                            // eight.
                            arrayList.add(location);
                        }

                    }

                    if(dataFunctionListener!=null){
                        dataFunctionListener.successLoadData();
                    }

                }else{
                    // A non-ok status passes its text on but does not roll back currentPage, so
                    // the next call asks for the following page.
                    if(dataFunctionListener!=null){
                        dataFunctionListener.errorLoadData(status);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                if(dataFunctionListener!=null){
                    // As with a bad status, currentPage stays advanced here.
                    dataFunctionListener.errorLoadData("Error json parse");
                }
            }
        }

        @Override
        public void ErrorLoadData(Response response) {
            currentPage--;
            if(dataFunctionListener!=null){
                dataFunctionListener.errorLoadData("");
            }
        }

        @Override
        public void NoConnection() {
            // Offline, the accumulated list is replaced by stored locations, ordered by distance
            // from the current lat and lng, and no further page is asked for.
            arrayList = ObjectLocationModel.getLocationsOrderByDistance(getLat(), getLng());
            moreData = false;
            currentPage--;
            if(dataFunctionListener!=null){
                dataFunctionListener.noConnection();
            }
        }
    };
    /**
     * Replaced rather than cleared when offline, so a reference taken from getData before then
     * keeps the old list.
     */
    private ArrayList<ObjectLocationModel> arrayList;


    public ObjectLocationFunction(Context c){
        context = c;
        arrayList = new ArrayList<ObjectLocationModel>();
    }

    public ArrayList<ObjectLocationModel> getData(){
        return arrayList;
    }

    public void setDataFunctionListener(DataFunctionListener listener){
        dataFunctionListener = listener;
    }

    /**
     * Pobranie lokalizacji salonów
     * @param loginToken - Token logowania
     */
    public void getLocations(String loginToken){
        Log.i("GET LOCATIONS", "START");
        // For example, if page 1 succeeds and page 2 fails, the count drops back to 1, so the next
        // call sends page 2 again.
        currentPage++;
        Request request = new Request();
        request.setUrl(context.getString(R.string.api_url) + context.getString(R.string.get_nearby_location));
        request.setType(1);
        request.setMethod(2);
        request.setCache(true);
        request.addParam("lat", String.valueOf(lat));
        request.addParam("lng", String.valueOf(lng));
        request.addParam("login_token", loginToken);
        request.addParam("page", String.valueOf(currentPage));
        Connection connection = new Connection(context, request);
        connection.setListenerInterface(listenerInterface);
        thread  = new Thread(connection);
        thread.start();
    }

    /**
     * True when no request has started yet or the latest thread has ended; false while that thread
     * is still running.
     */
    public boolean checkThreadStatus(){
        if(thread == null || thread.getState() == Thread.State.TERMINATED){
            return true;
        }else{
            return false;
        }
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public int getCurrentPage(){
        return currentPage;
    }

    public boolean isMoreData() {
        return moreData;
    }
}
