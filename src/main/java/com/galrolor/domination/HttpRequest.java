package com.galrolor.domination;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Form POST helper for the analytics sender.
 */
public class HttpRequest {
    /**
     * Posts param, already in form encoding, to url and returns the reply body. Returns "" when
     * the request fails or the status is not 200.
     */
    public static String sendPost(String url, String param) {
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(param, ContentType.APPLICATION_FORM_URLENCODED));
            HttpResponse response = new DefaultHttpClient().execute(post);
            if (response.getStatusLine().getStatusCode() != 200) {
                return "";
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
