/*
 * Performs blocking HTTP GET and POST calls with Apache HttpClient and returns the response body
 * as one string, or one of the ERROR constants on failure. Each call builds a new
 * DefaultHttpClient with a 30 s connect timeout and a 40 s socket timeout. Callers tell an error
 * from a body by passing the result to checkError, and getErrorString maps a result to display
 * text. Status codes are only logged, so a 404 or 500 page comes back as an ordinary body string.
 * Because execute blocks, these methods must not run on Android's main thread.
 */
package com.ixtenia.driver.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpRequests {

    /**
     * Strings returned in place of a body; a real body whose text equals one of them, ignoring
     * case, would also be taken as an error by checkError.
     */
    public static final String ERROR1 = "Protocol error", ERROR2 = "Parsing error", ERROR3 = "Encoding error", ERROR4 = "Connection Timeout", ERROR404 = "Server not found";


    /**
     * Both timeouts are in milliseconds: 30 s to connect and 40 s of silence while reading.
     */
    private HttpParams getHttpParams() {
        HttpParams param = new BasicHttpParams();
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(param, timeoutConnection);
        int timeoutSocket = 40000;
        HttpConnectionParams.setSoTimeout(param, timeoutSocket);
        return param;
    }

    /**
     * Sends a GET and returns the whole body as a string, or ERROR1, ERROR2, ERROR4 or ERROR404.
     */
    public String requestGetMthode(String url) {
        DefaultHttpClient httpclient = new DefaultHttpClient(getHttpParams());
        String response = null;
        HttpGet httpget = new HttpGet(url);
        HttpResponse rep;
        try {
            rep = httpclient.execute(httpget);

            // The status code is only logged; a non-2xx response still flows through as a normal
            // body.
            String sCode = String.valueOf(rep.getStatusLine().getStatusCode());
            Log.d("code", sCode);
            HttpEntity resEntity = rep.getEntity();
            InputStream in = resEntity.getContent();
            StringBuilder total = new StringBuilder();
            // Uses the platform default charset, and readLine strips line breaks, so a body of
            // "a\nb" is returned as "ab".
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            String line;
            try {
                while ((line = rd.readLine()) != null) {
                    total.append(line);
                }
                in.close();
            } catch (Exception e) {
                // A failure while reading the body is reported as a parsing error, not as a
                // connection error.
                return ERROR2;
            }
            Log.d("response", total.toString() + " 1");
            response = total.toString();
            return response;
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
            return ERROR1;
        } catch (ConnectTimeoutException e2) {
            e2.printStackTrace();
            return ERROR4;
        } catch (IOException e3) {
            // Any other I/O failure, such as an unknown host or a socket read timeout, is reported
            // as ERROR404.
            e3.printStackTrace();
            return ERROR404;
        }
    }

    /**
     * Posts the pairs form-url-encoded and returns the body the same way the GET method does.
     */
    public String requestPostMethode(String URL, List<NameValuePair> nameValuePairs) {
        DefaultHttpClient httpclient = new DefaultHttpClient(getHttpParams());
        HttpPost httppost = new HttpPost(URL);
        String response = null;
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse rep = httpclient.execute(httppost);

            String sCode = String.valueOf(rep.getStatusLine().getStatusCode());
            Log.d("s code", sCode);
            HttpEntity resEntity = rep.getEntity();
            InputStream in = resEntity.getContent();
            StringBuilder total = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            String line;
            try {
                while ((line = rd.readLine()) != null) {
                    total.append(line);
                }
                in.close();
            } catch (Exception e) {
                return ERROR2;
            }
            Log.d("signup", "" + total.toString());
            response = total.toString();
            return response;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return ERROR3;
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
            return ERROR1;
        } catch (IOException e3) {
            e3.printStackTrace();
            return ERROR404;
        }
    }

    /**
     * Posts a multipart entity whose writeTo reports upload progress while execute streams it,
     * then returns the body. Unlike the form POST, a ClientProtocolException here returns ERROR2.
     */
    public String requestPostMethodeWithFile(String URL, MyCustomMultiPartEntity reqEntity) {
        DefaultHttpClient httpClient = new DefaultHttpClient(getHttpParams());
        HttpContext httpContext = new BasicHttpContext();
        HttpPost request = new HttpPost(URL);
        try {
            // A failure to attach the entity is only printed, and the request is still sent.
            request.setEntity(reqEntity);
        } catch (Exception e) {
            System.out.println(e);
        }
        String response = null;
        try {
            HttpResponse rep = httpClient.execute(request, httpContext);
            HttpEntity resEntity = rep.getEntity();
            InputStream in = resEntity.getContent();
            response = null;
            StringBuilder total = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            String line;
            try {
                while ((line = rd.readLine()) != null) {
                    total.append(line);
                }
                in.close();
            } catch (Exception e) {
                return ERROR2;
            }
            response = total.toString();


        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return ERROR2;
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR404;
        }

        return response;
    }

    /**
     * Returns true only for a non-null string equal to one of the five ERROR constants, ignoring
     * case; null and ordinary bodies give false.
     */
    public boolean checkError(String error) {
        if (error != null && (error.equalsIgnoreCase(ERROR1) || error.equalsIgnoreCase(ERROR2) || error.equalsIgnoreCase(ERROR3) || error.equalsIgnoreCase(ERROR404) || error.equalsIgnoreCase(ERROR4))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same flow as the multipart overload, but it accepts any HttpEntity and reports no progress
     * unless the entity itself does.
     */
    public String requestPostMethodeWithFile(String URL, HttpEntity reqEntity) {
        DefaultHttpClient httpClient = new DefaultHttpClient(getHttpParams());
        HttpContext httpContext = new BasicHttpContext();
        HttpPost request = new HttpPost(URL);
        try {
            request.setEntity(reqEntity);
        } catch (Exception e) {
            System.out.println(e);
        }
        String response = null;
        try {
            HttpResponse rep = httpClient.execute(request, httpContext);
            HttpEntity resEntity = rep.getEntity();
            InputStream in = resEntity.getContent();
            response = null;
            StringBuilder total = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            String line;
            try {
                while ((line = rd.readLine()) != null) {
                    total.append(line);
                }
                in.close();
            } catch (Exception e) {
                return ERROR2;
            }
            response = total.toString();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return ERROR2;
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR404;
        }

        return response;
    }

    /**
     * Normalizes an error result to its constant's spelling, e.g. "server not found" gives "Server
     * not found", and anything else gives "Unknown error". A null argument throws
     * NullPointerException, so check with checkError first.
     */
    public static String getErrorString(String error) {
        if (error.equalsIgnoreCase(ERROR1)) {
            return ERROR1;
        } else if (error.equalsIgnoreCase(ERROR2)) {
            return ERROR2;
        } else if (error.equalsIgnoreCase(ERROR3)) {
            return ERROR3;
        } else if (error.equalsIgnoreCase(ERROR404)) {
            return ERROR404;
        } else if (error.equalsIgnoreCase(ERROR4)) {
            return ERROR4;
        } else {
            return "Unknown error";
        }
    }
}
