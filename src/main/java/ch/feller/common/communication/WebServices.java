/*
 * Queues HTTP requests described by WebService objects and runs them through one OkHttp client. A
 * service that declares dependencies starts only when none of them names a request already
 * running. addWebService and addBatch put services on the queue through the main-thread handler,
 * checkDependency picks which queued services to start, and doRequest builds and sends each one.
 * Network callbacks post back to the main handler, which notifies the service's listener, removes
 * the service from the queue and runs checkDependency again so waiting services can start.
 * Per-host tokens in hostPrefs go out as an Authorization header, and a 403 queues a login request
 * whose token is stored for that host.
 */
package ch.feller.common.communication;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.knx.webServices.v2.LoginWebService;
import ch.feller.common.listeners.CompletionListener;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/*
 * 1. Provides functions to send tasks to the webserver and receive data between systems and local databases
 * 2. Bundles all tasks and manages if and when a request is send
 */
public class WebServices {

    /**
     * Shared client whose connect, write and read timeouts all use DEFAULT_TIMEOUT; a service with
     * its own timeout gets a client derived from this one.
     */
    private OkHttpClient httpClient;
    Context context;
    /**
     * Handler on the main looper; additions and completion handling are posted through it so they
     * run on the main thread.
     */
    private Handler mainHandler;

    /**
     * Holds the auth token for one host; it stays null until a login for that host succeeds.
     */
    public static class HostPrefs {
        public String token;
    }

    /**
     * Keyed by WebService.host; doRequest creates an empty entry the first time a host is used.
     */
    public Map<String,HostPrefs> hostPrefs;
    /**
     * Holds waiting and in-flight services alike; a service leaves it only on completion, on
     * failure, when its re-login fails, or through cancel.
     */
    private List<WebService> webServiceQueue;

    /**
     * Milliseconds: 3000 when isZeptrion is true, otherwise 15000, fixed once when the class is
     * initialised.
     */
    public static final int DEFAULT_TIMEOUT = CommonApplication.isZeptrion() ? 3000 : 15000;
    /**
     * Milliseconds to wait before retrying after a 5xx response; socket timeouts are retried
     * without this delay.
     */
    public static final int RETRY_DELAY = 2000;


    public WebServices(Context context) {
        this.context = context;
        this.mainHandler = new Handler(context.getMainLooper());
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
        hostPrefs = new HashMap<>();
        webServiceQueue = new ArrayList<>();
    }

    public interface WebServiceCompletionListener {
        void onCompletion(WebService webService, boolean success, Error error);
    }

    /**
     * Groups services so that one listener fires after the last of them completes; success ends up
     * as the AND of all results, and error keeps the first non-null error.
     */
    public static class WebServicesBatch {
        public boolean success = true;
        public Error error = null;
        private List<WebService> webServices;

        public WebServicesBatch() {
            webServices = new ArrayList<>();
        }

        public void add(WebService webService) {
            webServices.add(webService);
        }

        public void addAll(List<WebService> webServicesArray) {
            webServices.addAll(webServicesArray);
        }

        public void remove(WebService webService) {
            if (webServices != null) {
                webServices.remove(webService);
            }
        }

        public List<WebService> getWebServices() {
            return webServices;
        }
    }


    /**
     * Wraps each service's listener so it first forwards to the original, then drops the service
     * from the batch and folds in its result; the completion that empties the batch fires
     * completionListener once. An empty batch completes at once with success true and no error.
     * Example: three services finishing true, false, true leave success false and fire the
     * listener after the third.
     */
    public void addBatch(WebServicesBatch batch, CompletionListener completionListener) {
        if (batch.webServices.size() == 0 ) {
            if (completionListener != null) {
                completionListener.onCompletion(batch.success, batch.error);
            }
        } else {
            for (final WebService webService: batch.webServices) {
                final WebServiceListener originalCompletionListener = webService.listener;
                webService.listener = new WebServiceListener() {
                    @Override
                    public void onStart() {
                        if (originalCompletionListener != null) {
                            originalCompletionListener.onStart();
                        }
                    }

                    @Override
                    public void onCompletion(boolean success, Error error) {
                        if (originalCompletionListener != null) {
                            originalCompletionListener.onCompletion(success, error);
                        }
                        // Removal has to come before the size check below, or the last completion
                        // would never see an empty batch.
                        batch.remove(webService);
                        batch.success = batch.success && success;
                        if (batch.error == null) {
                            batch.error = error;
                        }
                        if (batch.webServices.size() == 0) {
                            if (completionListener != null) {
                                completionListener.onCompletion(batch.success, batch.error);
                            }
                        }
                    }
                };
                addWebService(webService);
            }
        }

    }

    /**
     * Runs on the main handler like the completion handlers. A service already in the queue (by
     * equals) is logged and not added again.
     */
    public void addWebService(final WebService webService) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webServiceQueue.contains(webService)) {
                    Log.e(CommonApplication.LOG_TAG, "WebServices.addWebService tried to add duplicated webservice");
                } else {
                    webServiceQueue.add(webService);
                    checkDependency();
                }
            }
        });
    }

    /**
     * Walks the queue in order and starts each service that is not in progress, unless one of its
     * dependency keys was recorded earlier in this pass. Keys are recorded for services already in
     * progress and for dependent services started in this pass. Example: with queue [A(key k,
     * running), B(deps [k])], B waits; after A is removed, the next pass starts B.
     */
    public void checkDependency() {
        List<String> keysInProgress = new ArrayList<String>();

        for (final WebService webService : this.webServiceQueue) {
            if (webService.inProgress) {
                keysInProgress.add(webService.key);
                continue;
            }
            if (webService.dependencies != null) {
                boolean skip = false;
                for (String key : webService.dependencies) {
                    if (keysInProgress.contains(key)) {
                        skip = true;
                        break;
                    }
                }
                if (skip == false) {
                    doRequest(webService);
                    keysInProgress.add(webService.key);
                }
            } else {
                // A service without dependencies starts at once, and its key is not added to
                // keysInProgress.
                doRequest(webService);
            }
        }
    }

    /**
     * Marks the service in progress, builds the request and sends it asynchronously. The callbacks
     * then choose between a retry, a re-login after a 403, or completion followed by removal from
     * the queue.
     */
    void doRequest(final WebService webService) {
        webService.inProgress = true;
        if (webService.listener != null) {
            webService.listener.onStart();
        }
        // FORCE_NETWORK makes OkHttp skip any cached response.
        Request.Builder requestBuilder = new Request.Builder()
                .url(webService.urlString())
                .cacheControl(CacheControl.FORCE_NETWORK);

        if (!hostPrefs.containsKey(webService.host)) {
            hostPrefs.put(webService.host, new HostPrefs());
        }

        HostPrefs prefs = hostPrefs.get(webService.host);
        if (prefs!= null && prefs.token != null) {
            requestBuilder.addHeader("Authorization", "Token token=" + prefs.token);
        }

        RequestBody body = webService.requestBody();
        String bodyString = webService.body();
        byte[] bodyData = webService.bodyData();
        // Form-encoded when isZeptrion is true, JSON otherwise; applies only to bodyData or
        // bodyString, not to a ready-made requestBody.
        MediaType MEDIA_TYPE = MediaType.parse( CommonApplication.isZeptrion() ? "application/x-www-form-urlencoded; charset=utf-8" : "application/json; charset=utf-8");
        // Precedence is requestBody, then bodyData, then bodyString. Unless the service set a
        // method, it defaults to POST with a body and GET without one, and the value is written
        // back so retries reuse it.
        if (body != null) {
            if (webService.method == null) {
                webService.method = "POST";
            }
        } else if (bodyData != null) {
            body = RequestBody.create(MEDIA_TYPE, bodyData);
            if (webService.method == null) {
                webService.method = "POST";
            }
        } else if (bodyString != null) {
            body = RequestBody.create(MEDIA_TYPE, bodyString);
            if (webService.method == null) {
                webService.method = "POST";
            }
        } else {
            if (webService.method == null) {
                webService.method = "GET";
            }
        }

        requestBuilder.method(webService.method, body);

        if (webService.headers() != null) {
            for (WebService.Header h: webService.headers()) {
                requestBuilder.addHeader(h.name, h.value);
            }
        }

        Request request = requestBuilder.build();
        OkHttpClient client = httpClient;

        // Example: with a default of 15000 and a service timeout of 5000, a derived client uses
        // 5000 ms for all three timeouts; a value of 0 or less keeps the shared client.
        if (webService.timeout > 0 && webService.timeout != DEFAULT_TIMEOUT) {
            client = httpClient.newBuilder()
                    .connectTimeout(webService.timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(webService.timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(webService.timeout, TimeUnit.MILLISECONDS)
                    .build();
        }

        Call call = client.newCall(request);
        // Kept so that cancel() can abort the request in flight.
        webService.call = call;

        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Only socket timeouts are retried, immediately and from the callback thread;
                // other I/O errors and exhausted retries report failure on the main thread.
                if (e instanceof SocketTimeoutException && webService.retryCount < webService.getMaxRetries()) {
                    webService.retryCount++;
                    Log.w(CommonApplication.LOG_TAG, "Retry for "+webService.urlString());
                    doRequest(webService);
                } else {
                    final Error error = new Error(e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (webService.listener != null) {
                                webService.listener.onCompletion(false, error);
                            }
                            webServiceQueue.remove(webService);
                            checkDependency();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String resString = response.body().string();
                // Final when the body was read and the status is below 500, or when retries are
                // used up; a 5xx with retries left goes to the delayed retry. Example: with
                // getMaxRetries() returning 2, a 503 is retried after 2000 ms twice, and a third
                // 503 completes with success false.
                if ((resString != null && response.code() < 500) || (webService.retryCount >= webService.getMaxRetries())) {
                    if (response.code() == 403) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Puts a login service for the same host at the head of the queue.
                                // On success its token is saved into this host's prefs; on failure
                                // the original service fails and both are removed from the queue.
                                LoginWebService loginWebService = new LoginWebService(webService.host, webService.key);
                                loginWebService.listener = new WebServiceListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onCompletion(boolean success, Error error) {
                                        if (success) {
                                            prefs.token = loginWebService.result.token;
                                        } else {
                                            if (webService.listener != null) {
                                                webService.listener.onCompletion(false, error);
                                            }
                                            webServiceQueue.remove(loginWebService);
                                            webServiceQueue.remove(webService);
                                        }
                                    }
                                };
                                loginWebService.method = "POST";
                                webServiceQueue.add(0, loginWebService);
                                // Clearing inProgress lets checkDependency send the original
                                // request again; doRequest reads the host token only when it
                                // sends.
                                webService.inProgress = false;
                                checkDependency();
                            }
                        });
                    } else {

                        // False for any status of 400 or above, or when needsParsing is set and
                        // parse returns false. Short-circuiting skips parse for error statuses,
                        // and parse runs on the OkHttp callback thread.
                        final boolean success =
                                !(response.code() >= 400 || (webService.needsParsing && !webService.parse(resString)));

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (webService.listener != null) {
                                    // The error argument is null on this path even when success is
                                    // false.
                                    webService.listener.onCompletion(success, null);
                                }
                                webServiceQueue.remove(webService);
                                checkDependency();
                            }
                        });
                    }
                } else if (webService.retryCount < webService.getMaxRetries()) {
                    // Retries the same service after RETRY_DELAY; inProgress stays true, so
                    // checkDependency does not start it in the meantime.
                    webService.retryCount++;
                    Log.w(CommonApplication.LOG_TAG, "Retry for "+webService.urlString());

                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doRequest(webService);
                        }
                    }, RETRY_DELAY);
                }
            }
        });
    }

    public void cancelAll() {
        this.cancel(null);
    }
    /**
     * Cancels and removes every queued service whose key equals key, or all of them when key is
     * null; services never sent are simply dropped. No listener is called here.
     */
    public void cancel(String key) {
        Iterator<WebService> i = this.webServiceQueue.iterator();
        while (i.hasNext()) {
            WebService webService = i.next();
            if (key == null || key.equals(webService.key)) {
                if (webService.call != null) {
                    webService.call.cancel();
                }
                i.remove();
            }
        }
    }
}
