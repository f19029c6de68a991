package com.brabevel.lunchkaki.helpers;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * One backend call: a GET of the url, or a multipart/form-data POST built with the add methods.
 * Every reader gives "statusCode" and the raw body as "stringValue"; on a non-2xx reply the body's
 * "error" is copied to the top level.
 */
public class MyHttp {
    private static final String BOUNDARY = "----MyHttpBoundary" + System.nanoTime();

    private final String url;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private HttpURLConnection connection;

    public MyHttp(String url) {
        this.url = url;
    }

    public void connectForMultipartGet() throws IOException {
        // Callers leave raw spaces in query values (timestamps); encode them as Android's client does.
        connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
    }

    public void connectForMultipart() throws IOException {
        connectForMultipartGet();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    }

    /** A null value (e.g. no device token yet) is sent as an empty field. */
    public void addFormPart(String name, String value) {
        write("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value == null ? "" : value) + "\r\n");
    }

    public void addFilePart(String name, String fileName, byte[] data) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        write("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName
                + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
        body.write(data, 0, data.length);
        write("\r\n");
    }

    public void finishMultipart() throws IOException {
        write("--" + BOUNDARY + "--\r\n");
        connection.setFixedLengthStreamingMode(body.size());
        try (OutputStream out = connection.getOutputStream()) {
            body.writeTo(out);
        }
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    public JSONObject getArrayResponse() throws IOException, JSONException {
        int code = connection.getResponseCode();
        boolean ok = code / 100 == 2;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) != -1; )
                text.write(buffer, 0, n);
        }
        JSONObject result = new JSONObject();
        result.put("statusCode", code);
        result.put("stringValue", text.toString("UTF-8"));
        if (!ok) {
            try {
                result.putOpt("error", new JSONObject(result.getString("stringValue")).opt("error"));
            } catch (JSONException e) {
                // the error body holds no JSON object
            }
        }
        return result;
    }

    public JSONObject getTrueResponse() throws IOException, JSONException {
        return getArrayResponse();
    }

    /** Also puts the body's own keys at the top level; throws when the body is not a JSON object. */
    public JSONObject getResponse() throws IOException, JSONException {
        JSONObject result = getArrayResponse();
        JSONObject json = new JSONObject(result.getString("stringValue"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!result.has(key))
                result.put(key, json.get(key));
        }
        return result;
    }
}
