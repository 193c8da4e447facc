/* Part of the JVerification stand-in (see JVerificationInterface): sign-in result, 6000 = token in content. */
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

public interface VerifyListener {
    void onResult(int code, String content, String operator, JSONObject operatorReturn);
}
