/* Part of the JVerification stand-in (see JVerificationInterface): the authorisation page's settings. */
package cn.jiguang.verifysdk.api;

/** The stand-in shows no authorisation page, so the settings have nothing to change. */
public class LoginSettings {

    public void setAutoFinish(boolean autoFinish) {
    }

    public void setTimeout(int timeout) {
    }
}
