/*
 * Turns switch actions into form-encoded HTTP bodies for a gateway and sends them.
 * commandForAction maps each numeric command code to a body string. sendActionsInQueue walks a
 * queue of actions and handles the scheduler and Sonos codes locally. For the rest it records the
 * expected switch state on each action and merges bodies that share a URL into one batch. Each
 * batch is posted on its own thread. The switches are updated on the main thread, and a change
 * broadcast is sent, only after a non-null reply.
 */
package ch.feller.common.communication.zeptrion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.sonos.SonosManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.ContextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ZeptrionCommandSender {

    /**
     * Held by the request threads and main-thread handlers after sendActionsInQueue returns, for
     * string resources and broadcasts.
     */
    private Context context;

    public ZeptrionCommandSender(Context context) {
        this.context = context;
    }

    /**
     * Used instead of URL encoding for gateways that report needsInvalidCharactersWorkaround; only
     * three characters change, e.g. "A<b>/c" becomes "A(b)|c", and everything else, including &
     * and =, passes through unencoded.
     */
    public static String stringByReplacingInvalidCharacters(String str) {
        str = str.replace('<', '(');
        str = str.replace('>', ')');
        str = str.replace('/', '|');

        return str;
    }

    /**
     * Form-encodes as UTF-8, so "Living room" becomes "Living+room"; if the charset were reported
     * unsupported the raw string is returned unchanged.
     */
    public static String stringByUrlEncoding(String str) {
        String urlStr = str;

        try {
            urlStr = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            urlStr = str;
        }

        return urlStr;
    }

    /**
     * Builds the body for one action, or null. Control names from the first switch are wrapped as
     * cmd<address>=<name>; the description and scheduler codes instead get a key=value body from
     * the second switch, which takes precedence. Negative codes return null silently, while
     * non-negative codes with no mapping log an error and return null.
     */
    public static String commandForAction(Action action) {
        int delay = 0;

        int command = action.getCommand();
        Switch s = action.getActionObject();

        // Move time comes from the switch's gateway site; without a gateway it stays 0 and the
        // timed dim codes below fall back to 200.
        if (s.getGateway() != null) {
            delay = s.getGateway().getSite().getMoveTime();
        }

        // The initial "off" only survives for code 1000 with a target of 0 or less; every other
        // case assigns its own name, and unmapped codes reset it to null.
        String commandName = "off";

        switch (command) {

            case 0:

                commandName = "stop";

                break;

            case 1:

                commandName = "on";

                break;

            case 2:

                commandName = "off";

                break;

            case 3:

                commandName = "toggle";

                break;

            case 5:

                commandName = "dim_up";

                break;

            case 6:

                commandName = "dim_down";

                break;

            case 7:

                commandName = "dim";

                break;

            case 261:

                // Example: a site move time of 0 gives "dim_up_200", a move time of 350 gives
                // "dim_up_350".
                if (delay <= 0) {
                    delay = 200;
                }

                commandName = String.format("dim_up_%d", delay);

                break;

            case 262:

                if (delay <= 0) {
                    delay = 200;
                }

                commandName = String.format("dim_down_%d", delay);

                break;

            case 1000:

                // Code 1000 turns a target value into on or off: 0.4 gives "on", 0 keeps the "off"
                // set above.
                if (action.getTargetValue() > 0.0F) {
                    commandName = "on";
                }

                break;

            case 16:

                commandName = "recall_s1";

                break;

            case 17:

                commandName = "recall_s2";

                break;

            case 18:

                commandName = "recall_s3";

                break;

            case 19:

                commandName = "recall_s4";

                break;

            case 32:

                commandName = "store_s1";

                break;

            case 33:

                commandName = "store_s2";

                break;

            case 34:

                commandName = "store_s3";

                break;

            case 35:

                commandName = "store_s4";

                break;

            case 48:

                commandName = "delete_s1";

                break;

            case 49:

                commandName = "delete_s2";

                break;

            case 50:

                commandName = "delete_s3";

                break;

            case 51:

                commandName = "delete_s4";

                break;

            default:

                commandName = null;

                break;
        }

        String body = null;

        switch (command) {

            // Rename body; the parameter is either URL-encoded or has <, > and / swapped,
            // depending on the gateway.
            case 10000:

                if (s.getGateway().needsInvalidCharactersWorkaround()) {
                    body = "name=" + stringByReplacingInvalidCharacters(action.getParameter());
                } else {
                    body = "name=" + stringByUrlEncoding(action.getParameter());
                }

                break;

            case 10001:

                if (s.getGateway().needsInvalidCharactersWorkaround()) {
                    body = "group=" + stringByReplacingInvalidCharacters(action.getParameter());
                } else {
                    body = "group=" + stringByUrlEncoding(action.getParameter());
                }

                break;

            case 10002:

                // Category and icon parameters are sent as given, without encoding.
                body = "cat=" + action.getParameter();

                break;

            case 10003:

                body = "icon=" + action.getParameter();

                break;

            // Scheduler mode bodies; sendActionsInQueue handles these codes itself and skips them
            // before calling this method.
            case 11000:

                body = "on=0";

                break;

            case 11001:

                body = "on=1";

                break;

            case 11002:

                body = "on=2";

                break;

            case 11003:

                body = "on=3";

                break;
        }

        // Example: command 1 on a switch with address 2 and no body yet gives "cmd2=on".
        if (command > -1 && body == null) {
            if (commandName != null) {
                body = String.format("cmd%s=%s", s.getAddress(), commandName);
            } else {
                Log.e(CommonApplication.LOG_TAG, String.format("Missing control command (command = %d)", command));
            }
        }

        return body;
    }

    /**
     * Flow per action: local-only codes are handed off, then the body and URL are computed,
     * expected state is stored on the action, and bodies for the same URL are merged so each
     * endpoint gets one request.
     */
    public void sendActionsInQueue(List<Action> sendQueue) {
        String body = null;
        // Each map holds "urlString", "body" and "actions", with at most one map per URL.
        ArrayList<HashMap> commandsToSend = new ArrayList<HashMap>();

        for (Action action: sendQueue) {

            Switch s = action.getActionObject();
            boolean isLight = false;

            // Types 1 and 3 are the types later grouped as Lights; only these get a real on/off
            // target value below.
            switch (s.getType()) {

                case 1:
                case 3:
                    isLight = true;
            }

            Gateway gateway = s.getGateway();
            int command = action.getCommand();
            String urlString = null;

            switch (command) {

                // Codes 257 and 258 are rewritten on the action itself to 5 and 6, so
                // commandForAction and the success handler see dim_up and dim_down.
                case 257:

                    action.setCommand(5);
                    command = 5;

                    break;

                case 258:

                    action.setCommand(6);
                    command = 6;

                    break;

                // Scheduler and Sonos codes go to their managers and skip the HTTP batching below;
                // continue also skips setCommand on the switch.
                case 11000:

                    SynchronizationManager.sharedInstance().requestSchedulerMode(0);

                    continue;

                case 11001:

                    SynchronizationManager.sharedInstance().requestSchedulerMode(1);

                    continue;

                case 11002:

                    SynchronizationManager.sharedInstance().requestSchedulerMode(2);

                    continue;

                case 11003:

                    SynchronizationManager.sharedInstance().requestSchedulerMode(3);

                    continue;

                case 12000:

                    SonosManager.sharedInstance().sendCommand(2, gateway.getUrl());

                    continue;

                case 12001:

                    SonosManager.sharedInstance().sendCommand(1, gateway.getUrl());

                    continue;

                default:

                    break;
            }

            // Called after the rewrite, so the action already carries 5 or 6 instead of 257 or
            // 258.
            body = ZeptrionCommandSender.commandForAction(action);

            // Float.MAX_VALUE marks a value as not to be copied back to the switch on success, so
            // non-light switches keep their target after on or off.
            switch (command) {

            case 0:

                action.setUpDown(0);

                break;

            case 2:

                action.setTargetValue(isLight ? 0 : Float.MAX_VALUE);
                action.setUpDown(-1);

                break;

            case 1:

                action.setTargetValue(isLight ? 1 : Float.MAX_VALUE);
                action.setUpDown(1);

                break;

            case 3:

                // Toggle targets the opposite of the switch's current value: 0.5 gives 0, 0 gives
                // 1.
                action.setTargetValue(isLight ? (s.getTargetValue() > 0 ? 0 : 1) : Float.MAX_VALUE);

                break;

            case 261:

                action.setUpDown(1);

                break;

            case 262:

                action.setUpDown(-1);

                break;

            case 5:

                action.setUpDown(1);

                break;

            case 6:

                action.setUpDown(-1);

                break;

            case 10000:
            case 10001:
            case 10002:
            case 10003:

                // Description edits go to the per-channel description URL, e.g. ending in /ch3 for
                // address 3, instead of the control URL.
                urlString = ZeptrionSynchronizationManager.getChannelDescriptionsUrl(gateway.getUrl()) + "/ch" + s.getAddress();

                break;

            default:

                break;
            }

            // The switch records the command before the request is sent, whatever its outcome.
            s.setCommand(command);

            // Negative codes keep urlString null and are therefore not sent.
            if (command > -1 && urlString == null) {
                urlString = ZeptrionSynchronizationManager.getChannelControlUrl(gateway.getUrl());
            }

            // merge commands for the same URL into a single request
            if (urlString != null && body != null) {
                HashMap commandToSend = null;

                for (HashMap hm: commandsToSend) {
                    if (hm.get("urlString").equals(urlString)) {
                        commandToSend = hm;
                        break;
                    }
                }

                List<Action> actionsToSend = null;

                // Merging joins the bodies with &, e.g. "cmd1=on" and "cmd2=off" become
                // "cmd1=on&cmd2=off" in one request, and adds the action to the batch's list.
                if (commandToSend != null) {
                    int type = s.getType();
                    String bodyChecker = (String)commandToSend.get("body");
                    boolean skipMoveTime = false;

                    if (type == 5 || type == 6) {
                        if ((bodyChecker.startsWith("cmd1=dim_") && bodyChecker.equals("cmd1=stop")) ||
                                (bodyChecker.startsWith("cmd2=dim_") && bodyChecker.equals("cmd2=stop")) ||
                                (bodyChecker.startsWith("cmd3=dim_") && bodyChecker.equals("cmd3=stop")) ||
                                (bodyChecker.startsWith("cmd4=dim_") && bodyChecker.equals("cmd4=stop")))
                        {
                            skipMoveTime = true;
                        }
                    }

                    if (skipMoveTime) {
                        body = String.format("%s_%s", commandToSend.get("body"), s.getGateway().getSite().getMoveTime());
                    } else {
                        body = String.format("%s&%s", commandToSend.get("body"), body);
                    }

                    actionsToSend = (List<Action>)commandToSend.get("actions");

                    if (actionsToSend == null) {
                        actionsToSend = new ArrayList<Action>();
                        commandToSend.put("actions", actionsToSend);
                    }

                    actionsToSend.add(action);

                    // The old map is removed and a fresh one appended below, so a merged batch
                    // moves to the end of the list.
                    commandsToSend.remove(commandToSend);
                } else {
                    actionsToSend = new ArrayList<Action>();
                    actionsToSend.add(action);
                }

                commandToSend = new HashMap();
                commandToSend.put("urlString", urlString);
                commandToSend.put("body", body);
                commandToSend.put("actions", actionsToSend);

                commandsToSend.add(commandToSend);
            }

        }

        //send commands

        for (HashMap hm: commandsToSend) {
            final String finalUrlString = (String)hm.get("urlString");
            final String body2 = (String)hm.get("body");
            final List<Action> actions = (List<Action>)hm.get("actions");
            // All actions in a batch share one URL, so the first action's gateway stands for the
            // batch.
            final Gateway gateway = actions.get(0).getActionObject().getGateway();

            new Thread(new Runnable() {

                @Override
                public void run() {
                    String result = null;

                    // Each request runs on a fresh thread, which gets its Looper here; a Looper
                    // may be prepared only once per thread.
                    Looper.prepare();

                    try {
                        // Uses the default synchronization timeout; an IOException leaves result
                        // null.
                        result =
                                RestClient.getResult(finalUrlString, body2,
                                        SynchronizationManager.getDefaultTimeout(), false);
                    } catch (IOException ioException) {
                        // An error is shown only for a batch of one description edit (code 10000
                        // or higher); failed control batches are dropped without a message.
                        if (actions.size() == 1 && ((Action)actions.get(0)).getCommand() >= 10000) {
                            String message = String.format(context.getString(R.string.str_msg_server_error), ioException.getLocalizedMessage());
                            ContextUtils.sendBroadcastForError(gateway.getTitle(), message, context);
                        }
                    }

                    // Without a reply, switches keep their previous values and the gateway's
                    // reachability is not touched here.
                    if (result != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                gateway.setReachable(1);

                                for (Action action: actions) {
                                    Switch s = action.getActionObject();
                                    int type = s.getType();
                                    int command = action.getCommand();

                                    if (action.getTargetValue() != Float.MAX_VALUE) {
                                        s.setTargetValue(action.getTargetValue());
                                    }

                                    if (action.getTargetValue2() != Float.MAX_VALUE) {
                                        s.setTargetValue2(action.getTargetValue2());
                                    }

                                    if (action.getUpDown() != Float.MAX_VALUE) {
                                        s.setUpDown(action.getUpDown());
                                    }

                                    // Stop always leaves the switch at upDown 0, whatever value
                                    // the action carried.
                                    if (command == 0) {
                                        s.setUpDown(0);
                                    }

                                    switch (command) {

                                        // Description edits are applied locally only now, after
                                        // the gateway answered.
                                        case 10000:

                                            s.setTitle(action.getParameter());

                                            break;

                                        case 10001:

                                            String room = action.getParameter();

                                            // The room is looked up by title within the gateway's
                                            // site; an unknown title leaves the room unchanged.
                                            Room newRoom = ApplicationDataService.getInstance().getRoomWithTitle(room, gateway.getSite());

                                            if (newRoom != null) {
                                                s.setRoomId(newRoom.getId());
                                            }

                                            break;

                                        case 10002:

                                            // The parameter must be a decimal type number,
                                            // otherwise Integer.valueOf throws here on the main
                                            // thread.
                                            s.setType(Integer.valueOf(action.getParameter()));

                                            // Types without a listed group keep their previous
                                            // group.
                                            switch (s.getType()) {

                                                case 1:
                                                case 3:

                                                    s.setGroup("Lights");

                                                    break;

                                                case 5:

                                                    s.setGroup("Blinds");

                                                    break;

                                                case 6:

                                                    s.setGroup("Shutters");

                                                    break;
                                            }

                                            break;

                                        case 10003:

                                            s.setSymbol(action.getParameter());

                                            break;
                                    }

                                    // Each updated switch gets a last-command timestamp and a
                                    // data-changed broadcast keyed by its id.
                                    SynchronizationManager.sharedInstance().setDateOfLastCommandForSwitch(s.getId(), System.currentTimeMillis());

                                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", s.getId(), context);
                                }
                            }
                        });
                    }

                }

            }).start();

        }

        // The caller's list is emptied as soon as the threads are started, not when their requests
        // complete.
        sendQueue.clear();
    }
}
