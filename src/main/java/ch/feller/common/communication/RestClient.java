/*
 * Runs HTTP requests through OkHttp on pooled background threads and gathers their results per
 * gateway. getRestResult performs one request with at most one retry. getCallableRestResult wraps
 * it so that I/O failures become an unsuccessful RestResult tagged with the gateway, and the
 * getFutureRestResult overloads submit that work to the shared pool or to a given completion
 * service. waitForFutureResultsAndNotify then waits for a batch of futures on its own thread, lets
 * a ParseListener decide each result's success, and reports failed gateways by title to a
 * CompletionListener and an optional sync broadcast on the main thread.
 */
package ch.feller.common.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Gateway;
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.utils.data.ContextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestClient {

    /**
     * Lets callers judge a response themselves: the returned value replaces the success flag
     * derived from the HTTP status.
     */
    public interface ParseListener {
        boolean parse(RestResult result);
    }

    /**
     * In Zeptrion builds this equals REQUEST_TIMEOUT_THAT_USES_ONE_RETRY, so default requests also
     * get the immediate retry after a timeout. Otherwise it is 15000 ms, and a timeout is thrown
     * without a retry.
     */
    public static final int DEFAULT_TIMEOUT = CommonApplication.isZeptrion() ? 3000 : 15000;
    public static final int REQUEST_TIMEOUT_THAT_USES_ONE_RETRY = 3000; // only requests with this timeout are retried after a timeout

    public static final int RETRY_DELAY = 2000; // in ms. Time to wait before retrying a request that got a server error
    /**
     * Number of extra attempts, so a request runs at most twice.
     */
    public static final int RETRY_COUNT = 1;



    /**
     * Cached pool: threads are created as needed and reused, so many requests can run in parallel.
     */
    static final ExecutorService pool = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

    /**
     * This single completion service is shared by every caller. Its take() would return whichever
     * task finished first, even one submitted by another caller, so its callers submit to the pool
     * and read their own futures.
     */
    static final CompletionService executor = new ExecutorCompletionService(pool);


    /**
     * waitForFutureResultsAndNotify recognises this instance and reads the listed futures instead
     * of taking from it.
     */
    public static CompletionService getExecutor() {
        return executor;
    }

    /**
     * Simple OkHttp Client
     */
    public static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            .build();


    /**
     * Every POST body is sent form-encoded with this type.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");


    /**
     * Submits straight to the pool rather than through the shared completion service, so the
     * future can be read on its own.
     */
    public static Future<RestResult> getFutureRestResult(final Gateway gateway, final String url, final String postBody, final int timeoutMillis, final boolean hasResult) {
        return pool.submit(getCallableRestResult(gateway, url, postBody, timeoutMillis, hasResult));
    }

    /**
     * Never throws for I/O errors. On IOException it returns a result with only the URL set and
     * success false. The gateway is attached in both cases so the notifier can sort results by
     * gateway.
     */
    public static Callable<RestResult> getCallableRestResult(final Gateway gateway, final String url, final String postBody, final int timeoutMillis, final boolean hasResult) {
        Callable<RestResult> worker =
            new Callable<RestResult>() {
                public RestResult call() throws IOException {
                    RestResult restResult;
                    try {
                        restResult = getRestResult(url, postBody, timeoutMillis, hasResult);
                    } catch (IOException e) {
                        Log.e(CommonApplication.LOG_TAG, "getFutureRestResult() caused exception "+ e.toString());
                        restResult = new RestResult();
                        restResult.setUrl(url);
                        restResult.setSuccess(false);
                    }
                    restResult.setGateway(gateway);
                    return restResult;
                }
        };
        return worker;
    }

    /**
     * Pair this with waitForFutureResultsAndNotify on the same private service; that method takes
     * one completed task from it per listed future.
     */
    public static Future<RestResult> getFutureRestResult(CompletionService ecs, final Gateway gateway, final String url, final String postBody, final int timeoutMillis, final boolean hasResult) {
       return ecs.submit(getCallableRestResult(gateway, url, postBody, timeoutMillis, hasResult));
    }

    /**
     * Collects through the shared executor, so the given future is read directly whatever service
     * produced it.
     */
    public static void waitForFutureResultAndNotify(final Future<RestResult> future, final int syncInfo, final Context context,
                                                    final ParseListener parseListener, final CompletionListener completionListener) {
        List<Future<RestResult>> futureList = new ArrayList<Future<RestResult>>();
        futureList.add(future);
        waitForFutureResultsAndNotify(executor, futureList, syncInfo, context, parseListener, completionListener);
    }

    /**
     * Same as the six-argument form without a completion listener, so only the sync broadcast
     * reports the outcome.
     */
    public static void waitForFutureResultsAndNotify(final CompletionService ecs, final List<Future<RestResult>> futures, final int syncInfo, final Context context, final ParseListener parseListener) {
        waitForFutureResultsAndNotify(ecs, futures, syncInfo, context, parseListener, null);
    }

    /**
     * Takes exactly futures.size() results from ecs. On the shared executor the listed futures
     * themselves are read instead.
     */
    public static void waitForFutureResultsAndNotify(final CompletionService ecs, final List<Future<RestResult>> futures, final int syncInfo, final Context context, final ParseListener parseListener, final CompletionListener completionListener) {
        // Runs on a new thread because each get blocks until its request ends.
        Runnable notifier = new Runnable() {
            public void run() {
                final ArrayList<Integer> successGateways = new ArrayList<>();
                final ArrayList<Integer> failGateways = new ArrayList<>();

                for (int i=0; i<futures.size(); i++) {
                    try {
                        // With a private service, results arrive in completion order, not list
                        // order. An exception from get is logged, and that result is counted as
                        // neither success nor failure.
                        RestResult result = (RestResult) (ecs == executor ? futures.get(i) : ecs.take()).get();
                        if (parseListener != null && parseListener instanceof ParseListener) {
                            result.setSuccess(parseListener.parse(result));
                        }
                        // Results without a gateway are not counted, so they cannot make the batch
                        // report a failure.
                        if (result.getGateway() != null) {
                            if (result.isSuccess()) {
                                successGateways.add((int)result.getGateway().getId());
                            } else {
                                failGateways.add((int)result.getGateway().getId());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(CommonApplication.LOG_TAG, "waitForFutureResultsAndNotify() caused exception "+ e.toString());
                    }
                }
                Handler uiThread = new Handler(Looper.getMainLooper());
                uiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (completionListener != null) {
                            // Any failed gateway makes the whole batch fail. Gateways no longer
                            // found by id are left out of the list; e.g. failed ids 3 and 7 titled
                            // A and B give the not-reachable message followed by (A, B).
                            if (failGateways.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                String s = "";
                                for (int gatewayId : failGateways) {
                                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                                    if (gateway != null) {
                                        sb.append(s);
                                        sb.append(gateway.getTitle());
                                        s = ", ";
                                    }
                                }

                                String errorMessage = String.format("%s (%s)", context.getString(R.string.str_msg_gateway_not_reachable), sb.toString());
                                Error error = new Error(errorMessage);
                                completionListener.onCompletion(false, error);
                            } else {
                                completionListener.onCompletion(true, null);
                            }
                        }
                        // Sent only for a positive syncInfo, with both id lists, whether or not a
                        // listener was given.
                        if (syncInfo > 0) {
                            ContextUtils.sendLocalBroadcastForSyncInfo(syncInfo, successGateways, failGateways, context);
                        }
                    }
                });

            }
        };
        new Thread(notifier).start();
    }

    /**
     * Outcome of one request. response starts as an empty string and responseData stays null when
     * the body is not read.
     */
    public static class RestResult {

        private Gateway gateway;
        private String url;
        private String error;
        private String response = "";

        private byte[] responseData;
        private int responseCode;
        private boolean success;

        public Gateway getGateway() {
            return gateway;
        }

        public void setGateway(Gateway gateway) {
            this.gateway = gateway;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        public byte[] getResponseData() {
            return responseData;
        }

        public void setResponseData(byte[] responseData) {
            this.responseData = responseData;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }


    /**
     * Up to two attempts. A status of 500 or more is retried after RETRY_DELAY ms. A
     * SocketTimeoutException is retried without delay only when timeoutMillis is 3000. Any other
     * IOException, or any exception from the retry, propagates, and a 4xx response is returned as
     * is.
     */
    public static RestResult getRestResult(String urlToRead, String postBody, int timeoutMillis, boolean hasResult) throws IOException {
        RestResult result = null;
        int retryCount = 0;

        int delayPerCall;

        try {
            result = getRestResultNoRetry(urlToRead, postBody, timeoutMillis, hasResult);
            // a server error is retried after a short delay
            delayPerCall = RETRY_DELAY;
        } catch (IOException exPeek) {
            if ((exPeek instanceof SocketTimeoutException) && timeoutMillis == REQUEST_TIMEOUT_THAT_USES_ONE_RETRY) {
                // a timed out request is retried immediately
                delayPerCall = 0;
            } else {
                throw (exPeek);
            }
        }
        // result is null only after a timed-out first attempt, which forces the one retry.
        // Example: the first call returns 503, the thread sleeps 2000 ms, and the second call's
        // result is returned whatever its code.
        while ((result == null || result.getResponseCode() >= 500) && retryCount < RETRY_COUNT) {
            retryCount++;

            if (delayPerCall > 0) {
                try {
                    // An interrupt only cuts the wait short; the retry still runs.
                    Thread.sleep(delayPerCall);
                } catch (InterruptedException e) {}
            }
            result = getRestResultNoRetry(urlToRead, postBody, timeoutMillis, hasResult);
        }

        return result;
    }

    /**
     * Performs exactly one call and marks success for any status below 400.
     */
    private static RestResult getRestResultNoRetry(String urlToRead, String postBody, int timeoutMillis, boolean hasResult) throws IOException {
        RestResult restResult = new RestResult();

        // Only logs; the blocking call still runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(CommonApplication.LOG_TAG, "HTTP request on main thread!");
        }

        Request.Builder requestBuilder = new Request.Builder().url(urlToRead);

        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK); // noCache

        // A null body sends a GET; any non-null body, even an empty one, sends a POST.
        if (postBody != null) {
            requestBuilder.post(RequestBody.create(MEDIA_TYPE, postBody));
        }
        Request okHttpRequest = requestBuilder.build();

        OkHttpClient httpClientLocal = httpClient;
        // A request with a different timeout gets a derived client with all three timeouts
        // replaced. newBuilder shares the base client's dispatcher, so closeAllConnections also
        // reaches these calls.
        if (timeoutMillis != DEFAULT_TIMEOUT){
            // we build a new OkHttpClient that uses the forced RequestTimeoutMillis
            httpClientLocal = httpClientLocal.newBuilder()
                    .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .build();
        }
        Response response = httpClientLocal.newCall(okHttpRequest).execute();


        restResult.setUrl(urlToRead);
        restResult.setResponseCode(response.code());
        // The body is read and decoded as UTF-8 only when hasResult is set, and it is read before
        // the response is closed.
        if (hasResult) {
            byte[] bytes = response.body().bytes();
            restResult.setResponseData(bytes);
            restResult.setResponse(new String(restResult.responseData, StandardCharsets.UTF_8));
        }
        // Set regardless of hasResult; a parse listener may still overturn it later.
        restResult.setSuccess(response.code() < 400);
        response.close();

        return restResult;
    }

    /**
     * Returns only the response text, so the status code is lost and an unread body yields an
     * empty string.
     */
    public static String getResult(String urlToRead, String postBody, int timeoutMillis, boolean hasResult) throws IOException {
        RestResult restResult = getRestResult(urlToRead, postBody, timeoutMillis, hasResult);
        return restResult.getResponse();
    }

    public static String getResult(String urlToRead, int timeoutMS) throws IOException {

        return getResult(urlToRead, null, timeoutMS, true);
    }

    /**
     * Cancels only the calls running on the shared dispatcher at this moment; calls started later
     * are unaffected.
     */
    public static void closeAllConnections() {
        for (Call call : httpClient.dispatcher().runningCalls()) {
            call.cancel();
        }
    }

}
