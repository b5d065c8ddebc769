/*
 * Callback a LoginTask invokes on the UI thread with its reply.
 */
package com.velbevex.workgendafieldops.login;

import com.velbevex.workgendafieldops.rpc.HttpRpcResponse;

interface LoginTaskListener {
    void loginFinished(HttpRpcResponse response);
}
