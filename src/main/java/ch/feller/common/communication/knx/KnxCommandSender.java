/*
 * Turns an Action on a Switch into one GET URL per KNX datapoint and sends them through a
 * dedicated two-thread pool. executeCommand is the entry point; urlStringsForAction only builds
 * the URLs. Once every request for an action has returned a reply, the main-thread callback copies
 * the action's target and displayed values onto the switch, stores the switch and broadcasts a
 * change. Each submission and each successful reply also stamps the switch's last-command time in
 * SynchronizationManager.
 */
package ch.feller.common.communication.knx;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItemValue;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItemValueDeserializer;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.ContextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class KnxCommandSender {
    /**
     * Core and maximum pool sizes are both this value, so at most two requests run at once and the
     * rest wait in the queue.
     */
    private static final int CONCURRENT_COMMAND_SENDER_THREADS = 2;
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // Threads are named AsyncTask #1, #2 and so on, using one counter shared across all
            // threads this factory creates.
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * The queue holds at most 128 waiting tasks. When both threads are busy and the queue is full,
     * the pool rejects new tasks, and the catch in executeUrl handles that.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    /**
     * Because the maximum equals the core size, the one-second keep-alive never retires a thread.
     */
    public static final Executor CommandSenderExecutor = new ThreadPoolExecutor(
            CONCURRENT_COMMAND_SENDER_THREADS, CONCURRENT_COMMAND_SENDER_THREADS, 1, TimeUnit.SECONDS,
            sPoolWorkQueue, sThreadFactory);

    /**
     * Used only for the change broadcast after the last reply.
     */
    private Context context;

    public KnxCommandSender(Context ctx) {
        context = ctx;
    }

    public static List<String> urlStringsForAction(Action action) {
        Switch sw = action.getActionObject();
        Gateway gateway = sw.getGateway();
        // Returns null, not an empty list, for an unreachable gateway (reachable == 0), so callers
        // must check.
        if (gateway.getReachable() == 0) return null;

        String urlBase = KnxSynchronizationManager.getSetDataPointUrlBase(sw.getGateway());
        List<String> ret = new ArrayList<String>();

        List<KnxDatapointHelper.KnxDataPoint> datapoints = KnxDatapointHelper.datapointsForAction(action);
        for (KnxDatapointHelper.KnxDataPoint dp : datapoints) {
            // Worked example: datapoint 12 with length 2, no format and a double value 3.5 gives
            // urlBase followed by Datapoint=12&Length=2&Value=3.5.
            StringBuilder sb = new StringBuilder(urlBase + "Datapoint=" + dp.datapoint);
            if (dp.format != null)
                sb.append("&Format=" + dp.format);
            if (dp.length > 0)
                sb.append("&Length=" + dp.length);
            // A prebuilt valuesQuery wins over value. With neither set, only datapoint, format and
            // length are sent.
            if (dp.valuesQuery != null) {
                sb.append("&" + dp.valuesQuery);
            }
            else if (dp.value != null) {
                // The adapter's serialize picks the JSON text from the value's type. For example,
                // a float array becomes [1.0,2.0].
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(KnxJsonDynamicDataResponseItemValue.class, new KnxJsonDynamicDataResponseItemValueDeserializer())
                        .create();
                String value = gson.toJson(dp.value);
                sb.append("&Value=" + value);
            }
            ret.add(sb.toString());
        }

        return ret;
    }

    public void executeCommand(Action action) {
        List<String> urlStrings = KnxCommandSender.urlStringsForAction(action);
        // Null means the gateway is unreachable, so nothing is sent and commandCount is left
        // untouched.
        if (urlStrings != null) {
            executeUrl(urlStrings, action);
        }
    }

    /**
     * commandCount tracks requests in flight for the action so the switch is updated once, after
     * the last reply. It is set to the number of requests before the first is submitted.
     */
    private void executeUrl(final List<String> finalUrlStrings, final Action action) {
        action.setCommandCount(finalUrlStrings.size());

        for (String urlString : finalUrlStrings) {
            // One AsyncTask is created per URL. doInBackground runs on the pool, and onPostExecute
            // runs on the main thread.
            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                protected String doInBackground(String... args) {
                    final String urlString = args[0];

                    String body = null;

                    try {
                        // Decremented on the main thread only for non-null replies; a failed
                        // request keeps the count above zero and the switch is never updated.
                        body = RestClient.getResult(urlString, null, SynchronizationManager.getDefaultTimeout(), true);
                    } catch (IOException ex) {
                    }

                    return body;
                }

                protected void onPostExecute (String s) {
                    Switch sw = action.getActionObject();
                    if (s != null && sw != null) {
                        action.setCommandCount(action.getCommandCount() - 1);
                        if (action.getCommandCount() == 0) {
                            // Moving the count far from zero keeps later decrements for this
                            // action from reaching zero again, so the switch is updated once.
                            action.setCommandCount(Integer.MIN_VALUE);

                            // Float.MAX_VALUE marks a value the action leaves unset, so only the
                            // values that were set are copied.
                            if (action.getTargetValue() != Float.MAX_VALUE)
                                sw.setTargetValue(action.getTargetValue());

                            if (action.getTargetValue2() != Float.MAX_VALUE)
                                sw.setTargetValue2(action.getTargetValue2());

                            if (action.getDisplayedValue() != Float.MAX_VALUE)
                                sw.setDisplayedValue(action.getDisplayedValue());

                            // Covers: a stop command leaves the target at the current position
                            if (sw.getType() == 5 || sw.getType() == 6) {
                                if (action.getCommand() == 0 || action.getCommand() == 262 ||
                                        action.getCommand() == 261) {
                                    // This overwrites any target copied above with the current
                                    // position.
                                    sw.setTargetValue((float) sw.getPosition());
                                }
                            }

                            // The switch is stored before the broadcast, so receivers that read it
                            // see the new values.
                            ApplicationDataService.getInstance().updateSwitch(sw);
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", sw.getId(), context);
                        }

                        // Every successful reply stamps the current time, not only the last reply.
                        SynchronizationManager.sharedInstance().setDateOfLastCommandForSwitch(sw.getId(), System.currentTimeMillis());
                    }
                }
            };

            try {
                // The null second argument becomes args[1], which doInBackground never reads.
                task.executeOnExecutor(CommandSenderExecutor, urlString, null);
                // Each submission stamps a time 2.5 seconds ahead: submitting at t records t+2500
                // ms, until a reply overwrites it with its own arrival time.
                SynchronizationManager.sharedInstance().setDateOfLastCommandForSwitch(action.getActionObject().getId(), System.currentTimeMillis() + 2500);
            } catch (Exception e) {
                Log.e(CommonApplication.LOG_TAG, "Rejected command sender task due to exception " + e.toString());
                // A rejected request is not waited for
                action.setCommandCount(action.getCommandCount() - 1);
            }
        }
    }
}
