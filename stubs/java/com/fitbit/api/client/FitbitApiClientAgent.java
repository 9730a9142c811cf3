// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client;

import com.fitbit.api.APIUtil;
import com.fitbit.api.FitbitAPIException;
import com.fitbit.api.client.http.AccessToken;
import com.fitbit.api.client.http.HttpClient;
import com.fitbit.api.client.http.PostParameter;
import com.fitbit.api.client.http.Response;
import com.fitbit.api.client.http.TempCredentials;
import com.fitbit.api.common.model.activities.Activities;
import com.fitbit.api.common.model.body.WeightLog;
import com.fitbit.api.common.model.devices.Device;
import com.fitbit.api.common.model.sleep.Sleep;
import com.fitbit.api.common.model.user.UserInfo;
import com.fitbit.api.model.APIFormat;
import com.fitbit.api.model.APIResourceCredentials;
import com.fitbit.api.model.APIVersion;
import com.fitbit.api.model.FitbitUser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Fitbit Web API calls: the OAuth 1.0a PIN sign-in, and the data calls, each signed with the
 * tokens saved for the user in the credentials cache. apiBaseUrl is a bare host[:port] (the calls
 * go to https://apiBaseUrl), webBaseUrl a URL.
 */
public class FitbitApiClientAgent {
    private final String apiBaseUrl;
    private final String webBaseUrl;
    private final FitbitApiCredentialsCache credentialsCache;
    private String consumerKey;
    private String consumerSecret;

    public FitbitApiClientAgent(String apiBaseUrl, String webBaseUrl, FitbitApiCredentialsCache credentialsCache) {
        this.apiBaseUrl = apiBaseUrl;
        this.webBaseUrl = webBaseUrl;
        this.credentialsCache = credentialsCache;
    }

    /** Set by FitbitAPIClientService from the consumer key and secret it is given. */
    public void setOAuthConsumer(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public TempCredentials getOAuthTempToken() throws FitbitAPIException {
        Response res = client(null).post("https://" + apiBaseUrl + "/oauth/request_token",
                new PostParameter[]{new PostParameter("oauth_callback", "oob")}, true);
        Map<String, String> body = formBody(res);
        String token = body.get("oauth_token");
        return new TempCredentials(token, body.get("oauth_token_secret"), webBaseUrl + "/oauth/authorize?"
                + HttpClient.encodeParameters(new PostParameter[]{new PostParameter("oauth_token", token)}));
    }

    public AccessToken getOAuthAccessToken(TempCredentials tempCredentials, String pin) throws FitbitAPIException {
        HttpClient http = client(new AccessToken(tempCredentials.getToken(), tempCredentials.getTokenSecret()));
        Response res = http.post("https://" + apiBaseUrl + "/oauth/access_token",
                new PostParameter[]{new PostParameter("oauth_verifier", pin)}, true);
        Map<String, String> body = formBody(res);
        return new AccessToken(body.get("oauth_token"), body.get("oauth_token_secret"), body.get("encoded_user_id"));
    }

    public UserInfo getUserInfo(LocalUserDetail localUser) throws FitbitAPIException {
        try {
            return new UserInfo(new JSONObject(get(localUser, "/user/-/profile")).getJSONObject("user"));
        } catch (JSONException e) {
            throw new FitbitAPIException("Bad profile response: " + e.getMessage());
        }
    }

    public List<Device> getDevices(LocalUserDetail localUser) throws FitbitAPIException {
        try {
            JSONArray array = new JSONArray(get(localUser, "/user/-/devices"));
            List<Device> devices = new ArrayList<Device>();
            for (int i = 0; i < array.length(); i++) {
                devices.add(new Device(array.getJSONObject(i)));
            }
            return devices;
        } catch (JSONException e) {
            throw new FitbitAPIException("Bad devices response: " + e.getMessage());
        }
    }

    public Activities getActivities(LocalUserDetail localUser, FitbitUser fitbitUser, LocalDate date)
            throws FitbitAPIException {
        try {
            return new Activities(new JSONObject(get(localUser, "/user/" + fitbitUser.getId() + "/activities/date/" + date)));
        } catch (JSONException e) {
            throw new FitbitAPIException("Bad activities response: " + e.getMessage());
        }
    }

    public Sleep getSleep(LocalUserDetail localUser, FitbitUser fitbitUser, LocalDate date) throws FitbitAPIException {
        try {
            return new Sleep(new JSONObject(get(localUser, "/user/" + fitbitUser.getId() + "/sleep/date/" + date)));
        } catch (JSONException e) {
            throw new FitbitAPIException("Bad sleep response: " + e.getMessage());
        }
    }

    public List<WeightLog> getLoggedWeight(LocalUserDetail localUser, FitbitUser fitbitUser, LocalDate date)
            throws FitbitAPIException {
        try {
            JSONArray array = new JSONObject(get(localUser, "/user/" + fitbitUser.getId() + "/body/log/weight/date/" + date))
                    .getJSONArray("weight");
            List<WeightLog> weightLogs = new ArrayList<WeightLog>();
            for (int i = 0; i < array.length(); i++) {
                weightLogs.add(new WeightLog(array.getJSONObject(i)));
            }
            return weightLogs;
        } catch (JSONException e) {
            throw new FitbitAPIException("Bad weight response: " + e.getMessage());
        }
    }

    private HttpClient client(AccessToken accessToken) {
        HttpClient http = new HttpClient();
        http.setOAuthConsumer(consumerKey, consumerSecret);
        http.setOAuthAccessToken(accessToken);
        return http;
    }

    /** GETs https://apiBaseUrl/1{path}.json signed with the user's saved tokens; returns the body. */
    private String get(LocalUserDetail localUser, String path) throws FitbitAPIException {
        APIResourceCredentials credentials = credentialsCache.getResourceCredentials(localUser);
        if (credentials == null) {
            throw new FitbitAPIException("No credentials saved for user " + localUser.getUserId());
        }
        HttpClient http = client(new AccessToken(credentials.getAccessToken(), credentials.getAccessTokenSecret()));
        Response res = http.get(APIUtil.contextualizeUrl("https://" + apiBaseUrl, APIVersion.BETA_1, path, APIFormat.JSON), true);
        throwIfError(res);
        return res.asString();
    }

    /** The name=value pairs of a token response body. */
    private static Map<String, String> formBody(Response res) throws FitbitAPIException {
        throwIfError(res);
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : res.asString().trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** An error status throws with the message of the body's first error, or the whole body. */
    private static void throwIfError(Response res) throws FitbitAPIException {
        if (res.isError()) {
            String message;
            try {
                message = new JSONObject(res.asString()).getJSONArray("errors").getJSONObject(0).getString("message");
            } catch (JSONException e) {
                message = res.asString();
            }
            throw new FitbitAPIException(message);
        }
    }
}
