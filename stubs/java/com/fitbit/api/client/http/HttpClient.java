// Stand-in for the fitbit4j client library (com.fitbit.api), written for this project.
package com.fitbit.api.client.http;

import com.fitbit.api.FitbitAPIException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

/**
 * Makes HTTPS requests, signed with OAuth 1.0a (HMAC-SHA1, RFC 5849) in the Authorization header
 * when asked to authenticate.
 */
public class HttpClient {
    private static final SecureRandom RANDOM = new SecureRandom();

    private String consumerKey;
    private String consumerSecret;
    private AccessToken accessToken;
    private int readTimeout;

    public void setOAuthConsumer(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public void setOAuthAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** In milliseconds; 0 waits without limit. */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public Response get(String url, boolean authenticate) throws FitbitAPIException {
        return request("GET", url, new PostParameter[0], authenticate);
    }

    /**
     * A POST with an empty body. oauthParams (oauth_callback, oauth_verifier) go into the signed
     * Authorization header.
     */
    public Response post(String url, PostParameter[] oauthParams, boolean authenticate) throws FitbitAPIException {
        // Unlike fitbit4j, whose twitter4j-style HttpClient writes POST parameters as a
        // form-encoded request body, this stub sends no body and passes the parameters only
        // through the signed Authorization header.
        return request("POST", url, oauthParams, authenticate);
    }

    /** name=value pairs, percent-encoded and joined with '&'. */
    public static String encodeParameters(PostParameter[] params) {
        StringBuilder buf = new StringBuilder();
        for (PostParameter param : params) {
            if (buf.length() > 0) {
                buf.append('&');
            }
            buf.append(encode(param.name)).append('=').append(encode(param.value));
        }
        return buf.toString();
    }

    private Response request(String method, String url, PostParameter[] oauthParams, boolean authenticate)
            throws FitbitAPIException {
        try {
            HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            con.setReadTimeout(readTimeout);
            if (authenticate) {
                con.setRequestProperty("Authorization", authorizationHeader(method, new URL(url), oauthParams));
            }
            if (method.equals("POST")) {
                con.setDoOutput(true);
                con.getOutputStream().close();
            }
            int status = con.getResponseCode();
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            String body = "";
            if (in != null) {
                try {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            }
            return new Response(status, body);
        } catch (IOException e) {
            throw new FitbitAPIException(method + " " + url + " failed: " + e);
        }
    }

    private String authorizationHeader(String method, URL url, PostParameter[] extraOAuthParams)
            throws FitbitAPIException {
        List<PostParameter> oauth = new ArrayList<PostParameter>();
        oauth.add(new PostParameter("oauth_consumer_key", consumerKey));
        oauth.add(new PostParameter("oauth_nonce", Long.toHexString(RANDOM.nextLong())));
        oauth.add(new PostParameter("oauth_signature_method", "HMAC-SHA1"));
        oauth.add(new PostParameter("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        oauth.add(new PostParameter("oauth_version", "1.0"));
        if (accessToken != null) {
            oauth.add(new PostParameter("oauth_token", accessToken.getToken()));
        }
        Collections.addAll(oauth, extraOAuthParams);

        // The signature base string covers the oauth_* parameters and those of the query string,
        // encoded, then sorted by name and value.
        List<String[]> pairs = new ArrayList<String[]>();
        for (PostParameter param : oauth) {
            pairs.add(new String[]{encode(param.name), encode(param.value)});
        }
        if (url.getQuery() != null) {
            for (String pair : url.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                pairs.add(new String[]{encode(URLDecoder.decode(name, StandardCharsets.UTF_8)),
                        encode(URLDecoder.decode(value, StandardCharsets.UTF_8))});
            }
        }
        pairs.sort(Comparator.comparing((String[] pair) -> pair[0]).thenComparing(pair -> pair[1]));
        StringBuilder params = new StringBuilder();
        for (String[] pair : pairs) {
            if (params.length() > 0) {
                params.append('&');
            }
            params.append(pair[0]).append('=').append(pair[1]);
        }
        int port = url.getPort();
        String baseUrl = url.getProtocol().toLowerCase() + "://" + url.getHost().toLowerCase()
                + (port == -1 || port == url.getDefaultPort() ? "" : ":" + port) + url.getPath();
        String baseString = method + "&" + encode(baseUrl) + "&" + encode(params.toString());
        String key = encode(consumerSecret) + "&"
                + (accessToken != null ? encode(accessToken.getTokenSecret()) : "");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            oauth.add(new PostParameter("oauth_signature",
                    Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)))));
        } catch (GeneralSecurityException e) {
            throw new FitbitAPIException("OAuth signing failed: " + e);
        }

        StringBuilder header = new StringBuilder("OAuth ");
        for (int i = 0; i < oauth.size(); i++) {
            if (i > 0) {
                header.append(", ");
            }
            header.append(encode(oauth.get(i).name)).append("=\"").append(encode(oauth.get(i).value)).append('"');
        }
        return header.toString();
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a requires. */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
