package com.alnolia.kic;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls to the event server, as form POSTs. A reply is JSON whose "status" is "ok", or "error"
 * with a "message" that is handed to the callback's onError as it is.
 */
public class ServerCom {

    /**
     * Registers this app instance under AppState's secret (empty the first time) and stores the
     * secret that the server answers with.
     */
    public static void registerAppInstance(final ServerCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", "android");
        post(R.string.instance_url, params, new ServerCallback() {
            @Override
            public void onSuccess(String serverResponse) {
                try {
                    AppState.getInstance().setSecret(new JSONObject(serverResponse).getString("secret"));
                } catch (JSONException e) {
                    callback.onError("Unreadable reply from the server: " + serverResponse);
                    return;
                }
                callback.onSuccess(serverResponse);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    /**
     * @return the last event of the instance in a reply of registerAppInstance, or "" when there
     * is none or the reply cannot be read.
     */
    public static String extractLastConfid(String serverResponse) {
        try {
            return new JSONObject(serverResponse).getString("lastconfid");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Takes the push token from Firebase and stores it as the regid.
     */
    public static void acquireRegid(ServerCallback callback) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            callback.onError("No push token");
        } else {
            SharedData.setRegid(token);
            callback.onSuccess(token);
        }
    }

    /**
     * Sends the stored regid to the server, which pushes to it from then on.
     */
    public static void registerForPush() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("regid", SharedData.getRegid());
        params.put("device", "android");
        post(R.string.register_url, params, new ServerCallback() {
            @Override
            public void onSuccess(String serverResponse) {
                System.out.println("register Response: " + serverResponse);
            }

            @Override
            public void onError(String errorMessage) {
                System.out.println("register failed: " + errorMessage);
            }
        });
    }

    public static void registerForEvent(String confid, String password, ServerCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("confid", confid);
        params.put("password", password);
        post(R.string.login_url, params, callback);
    }

    public static void logoutFromEvent(ServerCallback callback) {
        post(R.string.logout_url, new HashMap<String, String>(), callback);
    }

    /**
     * Posts the params, with the instance's secret that every call carries, to the url of urlId.
     */
    private static void post(int urlId, final Map<String, String> params, final ServerCallback callback) {
        params.put("secret", AppState.getInstance().getSecret());
        StringRequest request = new StringRequest(Request.Method.POST, SharedData.context.getString(urlId), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jResponse = new JSONObject(response);
                    if ("ok".equals(jResponse.getString("status"))) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(jResponse.getString("message"));
                    }
                } catch (JSONException e) {
                    callback.onError("Unreadable reply from the server: " + response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError("Could not reach the server (" + error + ")");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        Volley.newRequestQueue(SharedData.context).add(request);
    }
}
