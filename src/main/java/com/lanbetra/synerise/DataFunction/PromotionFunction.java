/*
 * Fetches the promotion list from the server and turns the JSON reply into PromotionModel objects,
 * each with its LocationModel entries. The constructor prepares a Request for the list endpoint.
 * Callers may change its URL or add parameters before calling loadData, which runs a Connection on
 * a new thread. The Connection reports to the private listener. That listener checks the reply
 * status, fills promotionList through createPromotions, and then tells the DataFunctionListener,
 * if one is set, whether loading succeeded, failed or had no connection.
 */
package com.lanbetra.synerise.DataFunction;

import android.content.Context;

import com.lanbetra.synerise.DataFunction.models.LocationModel;
import com.lanbetra.synerise.DataFunction.models.PromotionModel;
import com.lanbetra.synerise.R;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Connection;
import com.lanbetra.synerise.comunication.Request;
import com.lanbetra.synerise.comunication.Response;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionFunction {

	private Context context;

	private Request request;

	/**
	 * Every load adds its parsed promotions to this list and never clears it, so a second loadData
	 * on the same instance adds to the earlier results.
	 */
	private ArrayList<PromotionModel> promotionList;

	private DataFunctionListener dataFunctionListener;

	private Thread connectionThread;

	public PromotionFunction(Context c) {
		this.context = c;
		request = new Request();
		request.setMethod(0);
		request.setType(1);
		request.setUrl(c.getString(R.string.api_url)
				+ c.getString(R.string.get_list_promotion));

		promotionList = new ArrayList<PromotionModel>();
	}

	/**
	 * Replaces the URL that the constructor built from string resources.
	 */
	public void setUrl(String url) {
		request.setUrl(url);
	}

	/**
	 * Swaps the list that createPromotions appends to, so a caller can collect results in a list
	 * of its own.
	 */
	public void setPromotionList(ArrayList<PromotionModel> ar) {
		this.promotionList = ar;
	}

	public void addParam(String key, String value) {
		this.request.addParam(key, value);
	}

	public void loadData() {
		// The cache flag is set again on every load, not once in the constructor.
		request.setCache(true);
		Connection con = new Connection(context, request);
		con.setListenerInterface(listenerInterface);
		connectionThread = new Thread(con);
		connectionThread.start();
	}

	public void setDataFunctionListener(DataFunctionListener d) {
		this.dataFunctionListener = d;
	}

	private CommunicationListenerInterface listenerInterface = new CommunicationListenerInterface() {

		@Override
		public void SuccessLoadData(Response response) {
			// A reply without a string "status" field throws JSONException and ends in
			// "error_parse_json", not "error_data".
			try {
				if (response.getJsonResponse().getString("status")
						.equals("ok")) {
					
					// "promotions" must be a JSON object, not an array; a missing or differently
					// typed value also ends in the parse-error branch.
					JSONObject jsonPromotion = response.getJsonResponse().getJSONObject("promotions");
					
					createPromotions(jsonPromotion);
				} else {
					if (dataFunctionListener != null) {
						dataFunctionListener
								.errorLoadData("error_data");
					}
					return;
				}
				// Reached only for an "ok" status; any other status gives errorLoadData alone.
				if (dataFunctionListener != null) {
					dataFunctionListener.successLoadData();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (dataFunctionListener != null) {
					dataFunctionListener
							.errorLoadData("error_parse_json");
				}
			}
		}

		@Override
		public void ErrorLoadData(Response response) {
			if (dataFunctionListener != null) {
				dataFunctionListener
						.errorLoadData("error_load_data");
			}
		}

		@Override
		public void NoConnection() {
			if (dataFunctionListener != null) {
				dataFunctionListener.noConnection();
			}
		}

	};

	public ArrayList<PromotionModel> getPromotionList() {
		return promotionList;
	}

	/**
	 * Reads each value of jsonPromotion as one promotion and uses the keys only for lookup. A
	 * missing required field throws JSONException out of this method, and promotions added before
	 * it stay in the list.
	 */
	protected void createPromotions(JSONObject jsonPromotion) throws JSONException {
		Iterator<String> keys = jsonPromotion.keys();
		
		while(keys.hasNext()) {
			PromotionModel pm = new PromotionModel();
			
			JSONObject promotion = jsonPromotion.getJSONObject(keys.next());
			pm.setId(promotion.getInt("id"));
			pm.setDescription(promotion.getString("description"));
			pm.setEnd(promotion.getString("end"));
			pm.setName(promotion.getString("name"));
			pm.setStart(promotion.getString("start"));
			pm.setImagePath(promotion.getString("path"));
			pm.setDiscountCode(promotion.getString("discountCode"));
			
			// value and unit are optional as a pair: if either is missing, both are reset, so
			// {"value":10} without "unit" ends as value 0 and unit "".
			try{
			pm.setValue(promotion.getInt("value"));
			pm.setValueUnit(promotion.getString("unit"));
			}catch(JSONException ex){
				pm.setValue(0);
				pm.setValueUnit("");
			}
			
			JSONArray jsonLocation = promotion.getJSONArray("localization");
			for(int i = 0 ; i <jsonLocation.length(); i++) {
				JSONObject location = jsonLocation.getJSONObject(i);
				
				LocationModel l = new LocationModel();
				l.setName(location.getString("name"));
				l.setId(location.getInt("id"));
				// Each location is tagged with the id of the promotion it is nested in.
				l.setPromotionId(promotion.getInt("id"));
				l.setAddress(location.getString("address"));
				l.setCity(location.getString("city"));
				l.setState(location.getString("state"));
				l.setPostalCode(location.getString("postal_code"));
				l.setEmail(location.getString("email"));
				l.setWebsite(location.getString("website"));
				
				// lat and lng are required; a missing coordinate throws just like a missing string
				// field.
				l.setLat(location.getDouble("lat"));
				l.setLng(location.getDouble("lng"));
				
				pm.addLocation(l);
			}
			
			promotionList.add(pm);
		}
	}
}
