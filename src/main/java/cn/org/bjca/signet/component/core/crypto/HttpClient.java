/*
 * Sends HTTP POST requests and maps each reply to a typed bean. post, sendRequestSync, sendRequest
 * and uploadFile all lead to exchange, which builds the URL with resolve from ConfigUtil values,
 * applies the pinned socket factory if setTrustedCert has set one, and parses the body with
 * JsonUtil. The asynchronous calls run on a shared pool through enqueue and answer through a
 * main-looper Handler. Every transport, status or parse failure inside exchange becomes
 * SignetException NETWORK_ERROR, and sendRequestSync turns any such failure into null.
 */
package cn.org.bjca.signet.component.core.crypto;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.org.bjca.signet.component.core.callback.ResponseCallback;
import cn.org.bjca.signet.component.core.exception.SignetException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Posts JSON to the servers named in the configuration. Paths under /WechatAppletServer/ go to
 * QR_CODE_SERV_URL, paths under /AuthSignService/ to SERV_URL_SOFT_CERT, and m2/ paths (with or
 * without a leading slash) to SERV_URL. Asynchronous calls answer on the main thread.
 */
public class HttpClient {

    private static final String NETWORK_ERROR = "0x18000002";
    /**
     * The cached pool starts a thread for each concurrent call and reuses idle ones. The threads
     * are daemons, so pending requests do not keep the process from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "signet-http");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile so that a factory set on one thread is seen by exchange on pool threads. While it
     * is null, connections use the platform's default trust.
     */
    private static volatile SSLSocketFactory trustedSocketFactory;

    /**
     * Lets enqueue run either a JSON post or a multipart upload and catch the single
     * SignetException type.
     */
    private interface Call<T> {
        T run() throws SignetException;
    }

    /**
     * The key store must be loaded with nulls to start empty before an entry can be added. It
     * holds only this certificate, so afterwards HTTPS trusts only chains that anchor at it, and
     * each call replaces the previous factory.
     */
    public static void setTrustedCert(X509Certificate cert) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("signet", cert);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, factory.getTrustManagers(), null);
        trustedSocketFactory = sslContext.getSocketFactory();
    }

    public static boolean isReachable(Context context, String url) {
        try (Socket socket = new Socket()) {
            URL target = new URL(url);
            socket.connect(new InetSocketAddress(target.getHost(), target.getPort() < 0 ? target.getDefaultPort() : target.getPort()), 5000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * json must not be null: getBytes runs before exchange, so its NullPointerException is not
     * converted into a SignetException.
     */
    public static <T> T post(Context context, String path, String json, Class<T> responseType) throws SignetException {
        return exchange(context, path, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), responseType);
    }

    /** Returns null when the call fails. */
    public static <T> T sendRequestSync(Context context, String path, Object request, Class<T> responseType) {
        // Blocks the calling thread, so it must not run on the Android main thread. Callers see
        // only null and cannot tell which error occurred.
        try {
            return post(context, path, JsonUtil.toJson(request), responseType);
        } catch (SignetException e) {
            return null;
        }
    }

    public static <T> void sendRequest(Context context, String path, Object request, Class<T> responseType, ResponseCallback<T> callback) {
        // The request is serialized later, on the pool thread, so changes made to it after this
        // call may still be sent.
        enqueue(() -> post(context, path, JsonUtil.toJson(request), responseType), callback);
    }

    /** Sends the file as the one part of a multipart/form-data body. */
    public static <T> void uploadFile(Context context, String path, String localFilePath, Class<T> responseType, ResponseCallback<T> callback) {
        enqueue(() -> {
            // A random UUID boundary is very unlikely to appear inside the file's bytes.
            String boundary = UUID.randomUUID().toString();
            File file = new File(localFilePath);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                // The single part is named "file" and is always labelled image/jpeg, whatever the
                // file holds.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                        + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // The whole file is read into memory before sending.
                body.write(Files.readAllBytes(file.toPath()));
                body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A read failure here uses code 0x12200000, not NETWORK_ERROR, so the callback can
                // tell a local file error from a transport error.
                throw new SignetException("0x12200000", e.getMessage());
            }
            return exchange(context, path, "multipart/form-data; boundary=" + boundary, body.toByteArray(), responseType);
        }, callback);
    }

    private static <T> void enqueue(Call<T> call, ResponseCallback<T> callback) {
        // The Handler is bound to the main looper, so callbacks run on the UI thread whichever
        // thread called enqueue.
        Handler main = new Handler(Looper.getMainLooper());
        // Only SignetException is routed to onError; exchange converts its own IOException and
        // RuntimeException into that type.
        EXECUTOR.execute(() -> {
            try {
                T response = call.run();
                main.post(() -> callback.onSuccess(response));
            } catch (SignetException e) {
                main.post(() -> callback.onError(e.getErrorCode(), e.getMessage()));
            }
        });
    }

    private static String resolve(Context context, String path) {
        if (path.startsWith("/WechatAppletServer/")) {
            return ConfigUtil.getValue(context, "QR_CODE_SERV_URL") + path;
        }
        if (path.startsWith("/AuthSignService/")) {
            return ConfigUtil.getValue(context, "SERV_URL_SOFT_CERT") + path;
        }
        return ConfigUtil.getValue(context, "SERV_URL") + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static <T> T exchange(Context context, String path, String contentType, byte[] body, Class<T> responseType) throws SignetException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(resolve(context, path)).openConnection();
            // The pinned factory applies only to HTTPS connections; plain HTTP is unaffected.
            if (connection instanceof HttpsURLConnection && trustedSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(trustedSocketFactory);
            }
            // 10 s to connect and 30 s between reads; a timeout surfaces as an IOException and so
            // as NETWORK_ERROR.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // The output stream is closed before the response code is read, which sends the
            // request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200 fails, including other 2xx codes such as 204.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + path);
            }
            T response;
            try (InputStream in = connection.getInputStream()) {
                // The body is read fully and decoded as UTF-8 before parsing.
                response = JsonUtil.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), responseType);
            }
            // JsonUtil returns null for text that does not parse, and Gson returns null for an
            // empty body, so both cases land here.
            if (response == null) {
                throw new IOException("empty response " + path);
            }
            return response;
        } catch (IOException | RuntimeException e) {
            throw new SignetException(NETWORK_ERROR, "网络不可用，请检查网络设置: " + e.getMessage());
        }
    }
}
