/*
 * Runs one login request off the UI thread: it stores the credentials in Settings, asks the
 * operators RPC module for the profile, and hands the reply to each listener in the order they
 * were added. It is built either from a QR token or from a company, username and password.
 */
package com.velbevex.workgendafieldops.login;

import android.os.AsyncTask;

import com.velbevex.workgendafieldops.R;
import com.velbevex.workgendafieldops.rpc.HttpRpcRequest;
import com.velbevex.workgendafieldops.rpc.HttpRpcResponse;
import com.velbevex.workgendafieldops.settings.Settings;

import java.util.ArrayList;

class LoginTask extends AsyncTask<Void, Void, HttpRpcResponse> {

    private String company;
    private String username;
    private String password;

    private String qrToken;

    private ArrayList<LoginTaskListener> listeners = new ArrayList<>();

    public LoginTask(String qrToken) {
        this.qrToken = qrToken;
    }

    public LoginTask(String company, String username, String password) {
        this.company = company;
        this.username = username;
        this.password = password;
    }

    public void addListener(LoginTaskListener loginTaskListener) {
        listeners.add(loginTaskListener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(HttpRpcResponse response) {
        for (LoginTaskListener listener : listeners) {
            listener.loginFinished(response);
        }
    }

    @Override
    protected HttpRpcResponse doInBackground(Void... voids) {
        // For a QR-token task the three credential fields are null and are passed to Settings as
        // such; the token travels only as the "token" request parameter.
        Settings settings = Settings.getInstance();

        try {
            settings.setCompanyShortName(company);
            settings.setUsername(username);
            settings.setPassword(password);
            settings.save();

            HttpRpcRequest.Builder builder = new HttpRpcRequest.Builder();
            if (qrToken != null) {
                builder.addParam("token", qrToken);
            }

            return builder
                    .setModule(R.string.rpc_module_operators)
                    .setMethod("getProfile")
                    .build().getResponse();
        } catch(Exception e) {
            // Any failure, including saving Settings, clears the stored username and password and
            // comes back as a response wrapping the exception, so listeners are still called.
            settings.setUsername(null);
            settings.setPassword(null);
            return new HttpRpcResponse(e);
        }
    }
}
