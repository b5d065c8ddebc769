/*
 * Static entry points for profile state. clear wipes and persists the Settings singleton.
 * updateProfile fetches the operator profile over RPC, and only on HTTP 200 with a successful
 * result does it load that profile into Settings, save it and broadcast a settings change. The
 * HTTP code is returned in every case, so callers can react to failures such as an expired login.
 */
package com.velbevex.workgendafieldops.model;

import com.velbevex.workgendafieldops.R;
import com.velbevex.workgendafieldops.SystemBroadcastReceiver;
import com.velbevex.workgendafieldops.rpc.HttpRpcRequest;
import com.velbevex.workgendafieldops.rpc.HttpRpcResponse;
import com.velbevex.workgendafieldops.rpc.HttpRpcResult;
import com.velbevex.workgendafieldops.settings.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Workgenda {
    private static final Logger LOG = LoggerFactory.getLogger(Workgenda.class);

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private Workgenda() {
    }

    public static void clear() {
        // clear and save are chained, so the emptied settings are persisted at once.
        Settings.getInstance()
            .clear()
            .save();
    }

    public static int updateProfile() throws IOException {
        HttpRpcResponse response = new HttpRpcRequest.Builder()
            .setModule(R.string.rpc_module_operators)
            .setMethod("getProfile")
            .build()
            .getResponse();
        // Non-200 responses skip processing but still return their code. An IOException from
        // getResponse propagates to the caller.
        if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
            try {
                HttpRpcResult result = response.getResult();
                if (result != null && result.isSuccess()) {
                    Settings settings = Settings.getInstance();
                    // Settings are loaded, then saved, and the change is broadcast only after
                    // that. Any exception while processing is logged and swallowed, so the method
                    // still returns the HTTP code.
                    settings.fromJSON(result.getResultObject());
                    settings.save();
                    SystemBroadcastReceiver.sendSettingsChanged();
                }
            } catch (Exception e) {
                LOG.error("Error processing the response {}", response, e);
            }
        }
        return response.getHttpCode();
    }

}
