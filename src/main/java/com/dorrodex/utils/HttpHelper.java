/*
 * Performs blocking HTTP requests with Apache HttpClient and returns the response body as a
 * string. request, requestWithCookie, requestNoCookie and requestMultipart turn their arguments
 * into FormPart lists and all end in execute. execute builds a one-off client, using a TLS socket
 * factory for https. It then encodes the parameters as a GET query string, a multipart body or a
 * form-encoded body, and shuts the client down after reading. postRaw repeats the client setup for
 * a body the caller supplies. POST bodies are wrapped in ProgressEntity, whose
 * ProgressOutputStream counts the bytes written and reports the running total to the caller's
 * ProgressListener on the calling thread.
 */
package com.dorrodex.utils;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * http类
 *
 */
public class HttpHelper {

    /**
     * Returns the body with its line breaks removed, because readLine drops each terminator and
     * nothing is appended between lines, so "a\nb\n" becomes "ab". The reader uses the platform
     * default charset and a 1000-char buffer, and a null stream gives null.
     */
    private String readStream(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is), 1000);

        for (String line = reader.readLine(); line != null; line = reader
                .readLine()) {
            sb.append(line);
        }
        // Closing happens only after a full read; if readLine throws, the stream stays open until
        // execute shuts the connection manager down.
        is.close();
        return sb.toString();
    }

    /**
     * Callbacks for upload progress. onProgress receives the body's total length and the running
     * count of bytes written, both narrowed to int. It is called on the thread running the
     * request, once per block the client writes.
     */
    public interface ProgressListener {
        void onStatus(int status, int arg);

        void onProgress(int max, int progress);
    }

    /**
     * 执行网络请求
     *
     * @param url     请求的URL
     * @param method  GET/POST方式
     * @param inParam URL的参数
     * @param inFiles 多媒体参数
     * @return 响应内容
     */
    public String request(String url, String method,
                          ArrayList<Pair<String, String>> inParam,
                          ArrayList<Pair<String, String>> inFiles,
                          ProgressListener listener) {
        // Always passes multipart=true and no cookie, so any method other than "GET" sends a
        // multipart body, even when inFiles is null or empty.
        return requestNoCookie(url, method, inParam, inFiles, true, listener);
    }

    /**
     * 执行网络请求，并附带cookie
     *
     * @param url     请求的URL
     * @param method  GET/POST方式
     * @param inParam URL的参数
     * @param inFiles 多媒体参数
     * @param cookie  cookie
     * @return 响应内容
     */
    public String requestWithCookie(String url, String method,
                                    ArrayList<Pair<String, String>> inParam,
                                    ArrayList<Pair<String, String>> inFiles, String cookie,
                                    ProgressListener listener) {
        // Each pair becomes a FormPart whose name is the part name and whose value is a file path.
        // fileName stays null, so execute names the uploaded file after the path's last segment.
        ArrayList<FormPart> formParts = new ArrayList<FormPart>();
        if (inFiles != null) {
            for (int i = 0; i < inFiles.size(); i++) {
                Pair<String, String> pairItem = inFiles.get(i);
                FormPart p = new FormPart();
                p.name = pairItem.first;
                p.value = pairItem.second;
                formParts.add(p);
            }
        }

        // multipart is fixed to true here, while requestNoCookie lets the caller choose.
        return execute(url, method, inParam, formParts, cookie, true, listener);
    }

    /**
     * An Apache SSLSocketFactory whose socket creation is routed to a JSSE TLS context rather than
     * to the KeyStore handed to the superclass.
     */
    class DefaultTlsSocketFactory extends SSLSocketFactory {

        /**
         * Runs after super(truststore) and before the constructor body, so an unavailable TLS
         * provider throws NoSuchAlgorithmException out of the constructor, and execute then falls
         * back to a default client.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public DefaultTlsSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            // execute passes an empty keystore; the superclass keeps it, but the overridden
            // createSocket methods below never consult it.
            super(truststore);

            // 使用系统默认的证书校验
            sslContext.init(null, null, null);
        }

        /**
         * Returns an unconnected TLS socket; the client connects it itself.
         */
        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        /**
         * Layers TLS over a socket that is already connected, as HttpClient does for layered
         * connections such as proxy tunnels.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }

    }

    /**
     * Builds a new client on every call, so no connection is reused across calls. Only the exact
     * string "GET" sends a query-string request; any other method string is sent as POST. url and
     * method must not be null. The body is returned for any status code; null is returned only
     * when a form parameter cannot be encoded (a null value) or the request or the read throws.
     */
    public String execute(String url, String method,
                          ArrayList<Pair<String, String>> inParam,
                          ArrayList<FormPart> inFiles, String cookie, final boolean multipart,
                          final ProgressListener listener) {

        HttpClient httpclient = null;
        HttpEntity mpEntity = null;
        // Used as both the connect timeout and the base read timeout, in milliseconds. It is boxed
        // as Integer so setParameter stores an Integer, which HttpClient's int parameter lookups
        // cast back.
        final Integer TIMEOUT_MILLISEC = 30000; // = 30 seconds

        // The read timeout grows with the number of file parts, so 3 parts give 3 × 30000 = 90000
        // ms while the connect timeout stays 30000. A null or empty list keeps 30000.
        int filetimout = TIMEOUT_MILLISEC;
        if (inFiles != null && inFiles.size() > 0) {
            filetimout = inFiles.size() * TIMEOUT_MILLISEC;
        }

        // Decided from the caller's URL before the server override below rewrites it, using a
        // case-sensitive prefix check.
        if (url.startsWith("https")) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore
                        .getDefaultType());
                // An empty keystore is enough because the socket factory takes its trust from the
                // TLS context, not from this store.
                trustStore.load(null, null);

                DefaultTlsSocketFactory sf = new DefaultTlsSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
                // Makes a POST send "Expect: 100-continue" and wait for the server's reply before
                // sending the body.
                HttpProtocolParams.setUseExpectContinue(params, true);

                // Bounds how long a request waits to lease a connection from the pool.
                ConnManagerParams.setTimeout(params, TIMEOUT_MILLISEC);

                HttpConnectionParams.setConnectionTimeout(params,
                        TIMEOUT_MILLISEC);
                HttpConnectionParams.setSoTimeout(params, filetimout);

                // Each scheme maps to its default port, which is used when the URL names none;
                // https connections go through the factory built above.
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                // http scheme
                schemeRegistry.register(new Scheme("http", PlainSocketFactory
                        .getSocketFactory(), 80));
                // https scheme
                schemeRegistry.register(new Scheme("https", sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                        params, schemeRegistry);
                // The client owns this pool, and the finally block below shuts it down after the
                // response is read.
                httpclient = new DefaultHttpClient(ccm, params);
                httpclient.getParams().setParameter("http.connection.timeout",
                        TIMEOUT_MILLISEC);
                httpclient.getParams().setParameter("http.socket.timeout",
                        filetimout);

            } catch (Exception e) {
                // Any setup failure, such as a missing TLS algorithm, falls back to a default
                // client with the platform's standard https handling.
                e.printStackTrace();
                httpclient = new DefaultHttpClient();
            }
        } else {
            httpclient = new DefaultHttpClient();
        }
        // Set after both branches so the fallback clients also get HTTP/1.1 and the same timeouts;
        // on the https branch these repeat values already set.
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1);
        httpclient.getParams().setParameter("http.connection.timeout",
                TIMEOUT_MILLISEC);
        httpclient.getParams().setParameter("http.socket.timeout", filetimout);
        // A run may point the code's hosts at a stand-in: -Dbluecarkey.server=http://127.0.0.1:8080
        String server = System.getProperty("bluecarkey.server");
        if (server != null) url = server + url.replaceFirst("^[a-zA-Z]+://[^/]*", "");

        HttpRequestBase request;
        // This is an exact, case-sensitive match, so "get" or any other string takes the POST
        // branch.
        if (method.equals("GET")) {
            if (inParam != null) {
                String coString = url;
                // A "?" is added only when the URL has none, so an empty inParam list leaves the
                // URL ending in a bare "?".
                if (coString.contains("?") == false) {
                    coString += "?";
                }
                try {
                    for (int i = 0; i < inParam.size(); i++) {
                        Pair<String, String> item = inParam.get(i);
                        if (i != 0) {
                            coString += "&";
                        }
                        // Values are URL-encoded as UTF-8, with a space becoming "+", while names
                        // go in unencoded. For example, the pairs ("q","a b") and ("n","2") append
                        // "q=a+b&n=2".
                        String str2 = URLEncoder.encode(item.second, "UTF-8");
                        coString += item.first + "=" + str2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                url = coString;
            }
            request = new HttpGet(url);

            // 增加 cookie
            if (cookie != null && cookie.length() > 0) {
                request.addHeader("Cookie", cookie);
            }
        } else {
            // multipart chooses the body format; the GET branch above ignores it.
            if (multipart) {
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
                        .create();
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // 设定请求参数
                if (inParam != null && inParam.size() > 0) {
                    for (int i = 0; i < inParam.size(); i++) {
                        Pair<String, String> item = inParam.get(i);
                        // Plain parameters also go in as binary parts. Their values are turned
                        // into bytes with the platform default charset and are not URL-encoded.
                        multipartEntityBuilder.addBinaryBody(item.first, item.second.getBytes());

                    }
                }
                // 设定文件参数
                if (inFiles != null && inFiles.size() > 0) {
                    // Each FormPart.value is a local file path whose content is read when the body
                    // is written. The part's file name is fileName when that is non-empty,
                    // otherwise the path's last segment, so "/a/b/photo.jpg" is sent as
                    // "photo.jpg".
                    for (int i = 0; i < inFiles.size(); i++) {
                        FormPart p = inFiles.get(i);
                        String fileName = p.fileName;
                        if (fileName != null && fileName.length() > 0) {
                            multipartEntityBuilder.addBinaryBody(p.name,
                                    new File(p.value),
                                    ContentType.APPLICATION_OCTET_STREAM, p.fileName);
                        } else {
                            multipartEntityBuilder.addBinaryBody(p.name,
                                    new File(p.value),
                                    ContentType.APPLICATION_OCTET_STREAM,
                                    new File(p.value).getName());
                        }
                    }
                }
                // The built entity carries its own multipart Content-Type with the boundary, which
                // is why the form headers below are set only when multipart is false.
                mpEntity = multipartEntityBuilder.build();

            } else {

                // The body is "k1=v1&k2=v2": as for GET, values are URL-encoded as UTF-8 and names
                // go in as given. A null inParam gives an empty body.
                String str = "";
                if (inParam != null) {
                    try {
                        for (int i = 0; i < inParam.size(); i++) {
                            Pair<String, String> item = inParam.get(i);
                            if (i != 0) {
                                str += "&";
                            }
                            str += item.first + "=" + URLEncoder.encode(item.second, "UTF-8");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                // The URL-encoded values are ASCII, while the names are converted with the
                // platform default charset.
                mpEntity = new ByteArrayEntity(str.getBytes());
            }

            // Read once before sending and reported as max with every write. written is a running
            // total, so the reported progress climbs from the first block's size up to this
            // length.
            final long contentLength = mpEntity.getContentLength();
            // The wrapper only counts bytes; length, content type and streaming are delegated to
            // the wrapped entity.
            ProgressEntity progressEntity = new ProgressEntity(mpEntity, new WriteListener() {

                @Override
                public void onWritten(long written) {
                    if (listener != null) {
                        listener.onProgress((int) contentLength, (int) written);
                    }
                }
            });

            // Uses the URL after the server override; a POST never gets a query string appended.
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(progressEntity);

            request = httpPost;

            // 增加 cookie
            if (cookie != null && cookie.length() > 0) {
                request.addHeader("Cookie", cookie);
            }

            if (multipart == false) {
                // These form headers are set only for the ByteArrayEntity, which carries no
                // content type of its own; a multipart body keeps the builder's type.
                request.setHeader("Charset", "UTF-8");
                request.setHeader("Content-Type",
                        "application/x-www-form-urlencoded");
            }
        }

        String result = null;
        try {
            try {
                // Blocks the calling thread until the response arrives, and for POST the
                // ProgressListener callbacks fire inside this call while the body is written.
                HttpResponse response = httpclient.execute(request);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();

                // The status only changes logging: a 404 page's body is returned just like a 200
                // body, and is also printed to standard output.
                int code = response.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    result = readStream(is);
                } else {
                    result = readStream(is);
                    System.out.println(result + "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Shutting the manager down closes its connections, including one with unread response
            // content, and leaves the client unusable afterwards.
            if (httpclient.getConnectionManager() != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    /**
     * Receives the running total of bytes written, not the size of the latest write.
     */
    private interface WriteListener {
        void onWritten(long size);
    }

    /**
     * Counts bytes as the entity writes them and reports the total after each write.
     */
    private class ProgressOutputStream extends FilterOutputStream {
        WriteListener listener;

        ProgressOutputStream(OutputStream out, WriteListener p) {
            super(out);
            listener = p;
        }

        /**
         * Each writeTo call normally gets a new instance, so the count starts at zero for each
         * transmission of the body.
         */
        long written = 0;

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            written++;
            if (listener != null) {
                listener.onWritten(written);
            }
        }

        /**
         * Overridden because FilterOutputStream's own block write goes byte by byte through
         * write(int). Forwarding the whole block to out keeps it to one write and one callback,
         * and write(byte[]) also lands here.
         */
        @Override
        public void write(byte[] buffer, int offset, int length)
                throws IOException {
            out.write(buffer, offset, length);
            written += length;
            if (listener != null) {
                listener.onWritten(written);
            }
        }

    }

    /**
     * Wraps a request entity so its bytes pass through ProgressOutputStream when the client sends
     * it.
     */
    private class ProgressEntity extends HttpEntityWrapper {
        private WriteListener listener;

        public ProgressEntity(HttpEntity httpentity, WriteListener p) {
            super(httpentity);
            this.listener = p;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // A stream that is already counting is used as it is, so nested wrapping doesn't
            // report each byte twice.
            if (out instanceof ProgressOutputStream) {

            } else {
                out = new ProgressOutputStream(out, listener);
            }
            // wrappedEntity is the field in which HttpEntityWrapper keeps the entity passed to the
            // constructor.
            wrappedEntity.writeTo(out);
        }

    }

    /**
     * 不带cookie的返回同步请求
     */
    public String requestNoCookie(String url, String method,
                                  ArrayList<Pair<String, String>> inParam,
                                  ArrayList<Pair<String, String>> inFiles, boolean multipart,
                                  ProgressListener listener) {

        // Same pair-to-FormPart conversion as requestWithCookie. The cookie is always null here,
        // and with multipart false a POST is sent form-encoded.
        ArrayList<FormPart> formParts = new ArrayList<FormPart>();
        if (inFiles != null) {
            for (int i = 0; i < inFiles.size(); i++) {
                Pair<String, String> pairItem = inFiles.get(i);
                FormPart p = new FormPart();
                p.name = pairItem.first;
                p.value = pairItem.second;
                formParts.add(p);
            }
        }
        return execute(url, method, inParam, formParts, null, multipart,
                listener);
    }

    /**
     * 带cookie的复合请求
     */
    public String requestMultipart(String url, String method,
                                   ArrayList<Pair<String, String>> inParam,
                                   ArrayList<FormPart> inFiles, String cookie,
                                   ProgressListener listener) {
        // Takes FormPart lists directly, so callers can set a fileName that differs from the file
        // path.
        return execute(url, method, inParam, inFiles, cookie, true, listener);
    }

    /**
     * Sends raw as the whole POST body with form-encoded headers. Unlike execute, it has no server
     * override, no parameter encoding and a fixed 30000 ms read timeout. It returns the body for
     * any status, or null when the request or the read fails.
     */
    public String postRaw(String url, String raw, String cookie,
                          final ProgressListener listener) {

        HttpClient httpclient = null;
        final Integer TIMEOUT_MILLISEC = 30000; // = 30 seconds

        if (url.startsWith("https")) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore
                        .getDefaultType());
                trustStore.load(null, null);

                DefaultTlsSocketFactory sf = new DefaultTlsSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
                HttpProtocolParams.setUseExpectContinue(params, true);

                ConnManagerParams.setTimeout(params, TIMEOUT_MILLISEC);

                HttpConnectionParams.setConnectionTimeout(params,
                        TIMEOUT_MILLISEC);
                HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLISEC);

                SchemeRegistry schemeRegistry = new SchemeRegistry();
                // http scheme
                schemeRegistry.register(new Scheme("http", PlainSocketFactory
                        .getSocketFactory(), 80));
                // https scheme
                schemeRegistry.register(new Scheme("https", sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                        params, schemeRegistry);
                httpclient = new DefaultHttpClient(ccm, params);
                httpclient.getParams().setParameter("http.connection.timeout",
                        TIMEOUT_MILLISEC);
                httpclient.getParams().setParameter("http.socket.timeout",
                        TIMEOUT_MILLISEC);

            } catch (Exception e) {
                e.printStackTrace();
                httpclient = new DefaultHttpClient();
            }
        } else {
            httpclient = new DefaultHttpClient();
        }
        httpclient.getParams().setParameter(
                CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        httpclient.getParams().setParameter("http.connection.timeout",
                TIMEOUT_MILLISEC);
        httpclient.getParams().setParameter("http.socket.timeout",
                TIMEOUT_MILLISEC);

        HttpRequestBase request;

        // raw is turned into bytes with the platform default charset, and a null raw throws here,
        // before the try below.
        HttpEntity entity = new ByteArrayEntity(raw.getBytes());
        final long contentLength = entity.getContentLength();
        ProgressEntity progressEntity = new ProgressEntity(entity,
                new WriteListener() {

                    @Override
                    public void onWritten(long written) {
                        if (listener != null) {
                            listener.onProgress(
                                    (int) contentLength,
                                    (int) written);
                        }
                    }
                });

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(progressEntity);

        request = httpPost;

        // 增加 cookie
        if (cookie != null && cookie.length() > 0) {
            request.addHeader("Cookie", cookie);
        }

        request.setHeader("Charset", "UTF-8");
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");

        String result = null;
        try {
            try {
                HttpResponse response = httpclient.execute(request);
                HttpEntity resEntity = response.getEntity();
                InputStream is = resEntity.getContent();

                int code = response.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    result = readStream(is);
                } else {
                    result = readStream(is);
                    System.out.println(result + "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (httpclient.getConnectionManager() != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    /**
     * Describes one multipart file field: name is the part name, value is the local file path, and
     * fileName is an optional name sent instead of the path's last segment.
     */
    public static class FormPart {
        public String value;
        public String name;
        public String fileName;

        public FormPart() {
        }

        /**
         * Arguments come as (name, value), the reverse of the order in which the fields are
         * assigned.
         */
        public FormPart(String n, String v) {
            value = v;
            name = n;
        }

        public FormPart(String n, String v, String f) {
            value = v;
            name = n;
            fileName = f;
        }
    }
}
