package com.fxlib.util;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the fxlib HTTP helper, done with Apache HttpClient.
 */
public class FJHttp {
    /**
     * Posts params, already form-encoded, as the body; every caller asks for "post".
     * Returns the reply body and throws when the request fails or the status is not 2xx.
     */
    public static String request(String url, String params, String method) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(params, ContentType.APPLICATION_FORM_URLENCODED));
        HttpResponse response = new DefaultHttpClient().execute(post);
        int status = response.getStatusLine().getStatusCode();
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        if (status / 100 != 2) {
            throw new Exception("HTTP " + status + " from " + url + ": " + body);
        }
        return body;
    }

    public static String request(String url, Map<String, String> params, String method) throws Exception {
        return request(url, praseMap(params, "UTF-8"), method);
    }

    /** Form-encodes params as key=value pairs joined by '&'; entries with a null value are left out. */
    public static String praseMap(Map<String, String> params, String encoding) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), encoding));
        }
        return sb.toString();
    }
}
