/*
 * Registers a user in two network steps: a request for a registration token, then a registration
 * request that sends the token with the stored email and, if set, the password. Each step runs a
 * Connection on a new thread, and the token step's listener starts the second step. Only the
 * second step's reply goes straight to the caller's registerListener. Failures of the token step
 * are passed on to it as ErrorLoadData or NoConnection.
 */
package com.lanbetra.synerise.DataFunction;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Patterns;

import com.lanbetra.synerise.R;
import com.lanbetra.synerise.comunication.CommunicationListenerInterface;
import com.lanbetra.synerise.comunication.Connection;
import com.lanbetra.synerise.comunication.Request;
import com.lanbetra.synerise.comunication.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFunction {

	/**
	 * Result codes of registerUserViaEmail; ERROR_NO means the token request was started, not that
	 * registration succeeded.
	 */
	public static final int ERROR_NO = 0;
	public static final int ERROR_EMPTY_PASSWORD = 1;
	public static final int ERROR_PASSWORD_NOT_EQ_REPEAT = 2;
	public static final int ERROR_EMAIL = 3;

	private Context context;

	/**
	 * Kept between calls, so after a registerUserViaEmail call a later runRegisterUser on the same
	 * instance still sends this password.
	 */
	private String password;
	private String emailRegister;

	private ProgressDialog pd;

	private CommunicationListenerInterface registerListener;
	
	public RegisterFunction(Context c){
		context = c;
	}

	/**
	 * Starts registration with no validation and without setting a password.
	 */
	public void runRegisterUser(String email) {
		emailRegister = email;
		getRegisterToken();
	}

	/**
	 * The checks run in this order and the first failure is returned, so an empty password with an
	 * invalid email gives ERROR_EMPTY_PASSWORD. A null pass or email throws NullPointerException.
	 */
	public int registerUserViaEmail(String email, String pass, String rpass) {

		if (pass.equals("")) {
			return ERROR_EMPTY_PASSWORD;
		}

		if (!pass.equals(rpass)) {
			return ERROR_PASSWORD_NOT_EQ_REPEAT;
		}

		if (email.equals("")
				|| !Patterns.EMAIL_ADDRESS.matcher(email)
						.matches()) {
			return ERROR_EMAIL;
		}

		this.password = pass;
		
		emailRegister = email;
		getRegisterToken();
		
		return ERROR_NO;
	}

	protected void registerUser(String token) {
		Request request = new Request();
		request.setUrl(context.getString(R.string.api_url)
				+ context.getString(R.string.register));
		request.setMethod(2);
		request.setType(1);
		
		request.addParam("register_token", token);
		request.addParam("email", emailRegister);
		if(password != null && !password.equals("")) request.addParam("pass", password);
		// Send Registration Info
		Connection con = new Connection(context, request);
		// registerListener is read here, after the token reply arrives, so it must be set before
		// then to receive the result.
		con.setListenerInterface(registerListener);
		Thread t = new Thread(con);
		t.start();
	}

	protected void getRegisterToken() {
		Request request = new Request();
		request.setMethod(2);
		request.setType(1);

		request.setUrl(context.getString(R.string.api_url)
				+ context.getString(R.string.get_register_token));

		Connection con = new Connection(context, request);
		con.setListenerInterface(getRegisterTokenListener);

		new Thread(con).start();
	}

	private CommunicationListenerInterface getRegisterTokenListener = new CommunicationListenerInterface() {

		@Override
		public void SuccessLoadData(Response response) {
			JSONObject json = response.getJsonResponse();
			try {
				String token = json.getString("register_token");
				registerUser(token);
			} catch (JSONException e) {
				if (registerListener != null) {
					registerListener.ErrorLoadData(response);
				}
			}
		}

		@Override
		public void ErrorLoadData(Response response) {
			if (registerListener != null) {
				registerListener.ErrorLoadData(response);
			}
		}

		@Override
		public void NoConnection() {
			if (registerListener != null) {
				registerListener.NoConnection();
			}
		}
	};
	
	public void setRegisterListener(CommunicationListenerInterface registerListener) {
		this.registerListener = registerListener;
	}
	
}
