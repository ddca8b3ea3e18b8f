/*
 * Sends a registration form to the user-profile server and turns the reply into exactly one
 * handler callback. Register builds parallel name and value lists and posts them through
 * HttpConnection. The reply reaches RegisterHandler on the main thread, which parses the body with
 * ResponseXml. RegisterHandler then calls the handler that the latest Register call stored in the
 * shared field.
 */
package com.norbera.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norbera.common.Utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers a new user-profile account: POSTs action=register with the form's fields to
 * EP_USERPROFILE_URL?webapi=true and reads the ResponseXml reply, whose err is "false" on success
 * or a 5001-5008 code, with log as the message.
 */
public class UserProfileRegister {
    private static final String TAG = "UserProfileRegister";

    /** Server did not answer or answered something unreadable. */
    public static final int ERR_NO_RESPONSE = 5008;

    public interface UserProfileRegisterHandler {
        void UserProfileRegisterSuccess();
        void UserProfileRegisterFailure(int errcode, String errmsg);
    }

    /**
     * Set by Register and read when the reply arrives, so it always holds the handler of the
     * latest call.
     */
    private UserProfileRegisterHandler handler = null;

    public boolean Register(String user, String pass1, String pass2, String first, String last,
                            UserProfileRegisterHandler handler) {
        this.handler = handler;

        String server = App.data().getDefine("EP_USERPROFILE_URL");
        // Without a URL nothing is sent and no callback ever fires; only the false return reports
        // it.
        if (server == null || server.equals("")) {
            LogUtil.e(TAG, "Invalid UserProfile URL");
            return false;
        }
        server += "?webapi=true";

        // names and values are parallel lists: entry i of one pairs with entry i of the other.
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        names.add("action");
        values.add("register");
        names.add("confid");
        values.add(App.data().getCurrentConfid());
        names.add("username");
        values.add(user);
        names.add("password");
        values.add(pass1);
        names.add("password_confirm");
        values.add(pass2);
        names.add("name_first");
        values.add(first);
        names.add("name_last");
        values.add(last);

        HttpConnection conn = new HttpConnection(new RegisterHandler());
        conn.SetTimeout(15000);
        conn.post(server, names, values, "", "UserProfileRegister");
        // true only means the post was started; the outcome comes through the handler.
        return true;
    }

    private class RegisterHandler extends Handler {
        RegisterHandler() {
            // Bound to the main looper, so the callbacks run on the UI thread whichever thread
            // called Register.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HttpConnection.DID_ERROR) {
                handler.UserProfileRegisterFailure(ERR_NO_RESPONSE, String.valueOf(msg.obj));
                return;
            }
            // Messages other than success and error are ignored.
            if (msg.what != HttpConnection.DID_SUCCEED) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, List<String>> reply = (Map<String, List<String>>) msg.obj;
            // The reply body is the first value stored under "connData".
            String body = reply.get("connData").get(0);
            ResponseXml xml = new ResponseXml();
            try {
                if (body == null || !xml.Parse(new ByteArrayInputStream(body.getBytes("UTF-8")))) {
                    handler.UserProfileRegisterFailure(ERR_NO_RESPONSE, "Invalid server response");
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                handler.UserProfileRegisterFailure(ERR_NO_RESPONSE, e.getLocalizedMessage());
                return;
            }
            if (xml.err.equals("false")) {
                handler.UserProfileRegisterSuccess();
                return;
            }
            // A non-numeric err falls back to 5008; "5003", for example, is passed on as 5003 with
            // log as the message.
            int code = ERR_NO_RESPONSE;
            try {
                code = Integer.parseInt(xml.err);
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "Unable to parse error code: " + xml.err);
            }
            handler.UserProfileRegisterFailure(code, xml.log);
        }
    }
}
