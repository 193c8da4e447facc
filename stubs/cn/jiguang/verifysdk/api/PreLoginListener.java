/* Part of the JVerification stand-in (see JVerificationInterface): pre-login result, 7000 = ready. */
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

public interface PreLoginListener {
    void onResult(int code, String message, JSONObject info);
}
