/*
 * Turns raw touch events on a pager item into a click, a long press or a long release, and sends
 * the matching commands. onTouch keeps press state across calls. ACTION_DOWN posts a 500 ms
 * runnable that re-enters onTouch with a null event, and that call marks a long press if the
 * finger is still down. ACTION_UP or ACTION_CANCEL removes the runnable and chooses between a
 * click and a long release. A click goes to the target fragment if it implements
 * OnPagerItemClickedListener. Otherwise the gesture goes to the item's scene actions, or else to
 * each switch listed in pagerSettings, with commands pushed through SynchronizationManager.
 */
package ch.feller.common.listeners;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.ViewPagerFragment;
import ch.feller.common.fragments.dialog.OnPagerItemClickedListener;
import ch.feller.common.utils.data.ContextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ViewPagerTouchListener
        implements View.OnTouchListener
{
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. The delayed long-press check copies
     * it into isLongPressed, so a release before 500 ms leaves isLongPressed false.
     */
    private boolean       isPressed;
    /**
     * Set only by the delayed null-event call and cleared on release. While true, the switch loop
     * sends long-press commands, and on release it turns the gesture into a long release instead
     * of a click.
     */
    private boolean       isLongPressed;
    /**
     * Created again on every ACTION_DOWN and kept with its runnable, so that release can remove
     * the pending long-press check.
     */
    private Handler       longPressHandler;
    private Runnable      longPressRunnable;
    private MainActivity  activity;
    private ViewPagerFragment pagerFragment;
    /**
     * The pager item's JSON. It may hold sceneId, command, group, targetValue and targetValue2,
     * which decide what is sent and how.
     */
    private JsonObject        item;
    /**
     * Pager-wide JSON whose optional switches array lists the switchId entries that switch-based
     * items act on.
     */
    private JsonObject        pagerSettings;

    public ViewPagerTouchListener(MainActivity activity, ViewPagerFragment pagerFragment,
                                  JsonObject item, JsonObject pagerSettings)
    {
        this.activity        = activity;
        this.pagerFragment   = pagerFragment;
        this.item            = item;
        this.pagerSettings   = pagerSettings;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event)
    {
        // At most one gesture is set per call: isClick or isLongRelease from a release, or
        // isLongPressed from the delayed check.
        boolean isClick = false;
        boolean isLongRelease = false;

        // When onTouch gets called with event == null, the long press delay has elapsed,
        // so isLongPressed is set if the view is still pressed
        if (event == null)
        {
            // Example: down at 0 ms and still held at 500 ms, so isPressed is true and the gesture
            // becomes a long press. If the finger lifted at 300 ms, the runnable was removed and
            // this branch never runs.
            isLongPressed = isPressed;
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            longPressHandler = new Handler();
            longPressRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    ViewPagerTouchListener.this.onTouch(v, null);
                }
            };
            // The runnable captures v, so the delayed call acts on the same view as the touch.
            longPressHandler.postDelayed(longPressRunnable, 500);
            isPressed = true;
            v.setPressed(true);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (longPressHandler != null)
            {
                // Removing the pending check keeps a short tap from being turned into a long press
                // after the finger is up.
                longPressHandler.removeCallbacks(longPressRunnable);
            }

            if (isLongPressed)
            {
                // If isLongPressed is true, then isClick is automatically false,
                // and isLongRelease is true
                isLongPressed = false;
                isLongRelease = true;
            }
            else
            {
                isClick = true;
            }

            isPressed = false;
            v.setPressed(false);
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            if (longPressHandler != null)
            {
                longPressHandler.removeCallbacks(longPressRunnable);
            }

            // A cancel never counts as a click, but a cancel after a long press still runs the
            // long-release handling below.
            if (isLongPressed)
            {
                isLongPressed = false;
                isLongRelease = true;
            }

            isPressed = false;
            v.setPressed(false);
        }
        else
        {
            // Other actions, such as ACTION_MOVE, are not consumed and change no state.
            return false;
        }

        // A click is forwarded to the target fragment if it listens for pager items,
        // otherwise the scene or switch commands of the item are sent
        if (isClick && pagerFragment.getTargetFragment() != null &&
            pagerFragment.getTargetFragment() instanceof OnPagerItemClickedListener)
        {
            ((OnPagerItemClickedListener)pagerFragment.getTargetFragment()).onPagerItemClicked(0, item);
        }
        else if (item.has("sceneId"))
        {
            if (isClick)
            {
                // Only clicks run scenes. Each action goes out only if its object has a room with
                // getAccessible above 0 and either no gateway or a gateway whose getActive is 1.
                // Actions without an action object are skipped.
                int sceneId = item.getAsJsonPrimitive("sceneId").getAsInt();

                for (Action action : ApplicationDataService.getInstance().getActionsForScene(sceneId))
                {
                    if (action.getActionObject() != null)
                    {
                        Room room = action.getActionObject().getRoom();
                        Gateway gateway = action.getActionObject().getGateway();
                        if (room != null && room.getAccessible() > 0)
                        {
                            if(gateway == null || gateway.getActive() == 1)
                            {
                                SynchronizationManager.sharedInstance().pushCommand(action);
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // We continue with switch based buttons
            JsonArray jsonSwitches = pagerSettings.getAsJsonArray("switches");
            // A switch item acts on every listed switch, not just one. Entries without switchId,
            // or whose id is not found, are skipped.
            if (jsonSwitches != null)
            {
                for (JsonElement jsonPagerItem : jsonSwitches)
                {
                    if (jsonPagerItem.getAsJsonObject().has("switchId"))
                    {
                        int switchId = jsonPagerItem.getAsJsonObject().get("switchId").getAsInt();

                        Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
                        if (mySwitch != null)
                        {
                            // We check conditions to be sent out
                            boolean isValidSwitch = true;
                            // With no group on the item, every listed switch qualifies. With a
                            // group, only switches whose getGroup equals it qualify, and a switch
                            // with a null group is excluded.
                            if (!item.has("group"))
                            {
                                isValidSwitch = true;
                            }
                            else
                            {
                                String group = item.get("group").getAsString();
                                if (mySwitch.getGroup() != null && mySwitch.getGroup().equals(group))
                                {
                                    isValidSwitch = true;
                                }
                                else
                                {
                                    isValidSwitch = false;
                                }
                            }
                            if (isValidSwitch && item.has("command"))
                            {
                                Room room = mySwitch.getRoom();
                                Gateway gateway = mySwitch.getGateway();
                                // Same room and gateway check as for scene actions.
                                if (room != null && room.getAccessible() > 0)
                                {
                                    if(gateway == null || gateway.getActive() == 1)
                                    {
                                        // command is read only inside this block, so a switch item
                                        // needs command for any click, long press or long release
                                        // to send anything.
                                        int command = item.getAsJsonPrimitive("command").getAsInt();

                                        if (isClick)
                                        {
                                            // For switches of type 4, a click command of 1000 is
                                            // sent as 3000. Other types and commands pass through
                                            // unchanged.
                                            if (mySwitch.getType() == 4 && command == 1000)
                                            {
                                                command = 3000;
                                            }
                                            Action action = new Action(mySwitch, command);
                                            // targetValue and targetValue2 are attached only on
                                            // click, never to long-press actions.
                                            if (item.has("targetValue"))
                                            {
                                                action.setTargetValue(item.getAsJsonPrimitive("targetValue").getAsFloat());
                                            }
                                            if (item.has("targetValue2"))
                                            {
                                                action.setTargetValue2(item.getAsJsonPrimitive("targetValue2").getAsFloat());
                                            }
                                            SynchronizationManager.sharedInstance().pushCommand(action);
                                        }

                                        if (isLongPressed)
                                        {
                                            int longPressCommand = -1;
                                            // Commands 16..31 map to their long press counterparts 32..47
                                            if (command >= 16 && command <= 31)
                                            {
                                                // Example: command 20 gives (20 - 16) + 32 = 36. A
                                                // blink is posted on v 10 ms later for each
                                                // qualifying switch.
                                                longPressCommand = (command - 16) + 32;
                                                v.postDelayed(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        blink(v, 6, 100);
                                                    }
                                                }, 10);
                                            }
                                            else if (command == 1)
                                            {
                                                longPressCommand = 5;
                                            }
                                            else if (command == 2)
                                            {
                                                longPressCommand = 6;
                                            }

                                            // Commands other than 1, 2 and 16 to 31 leave
                                            // longPressCommand at -1, so nothing is sent for them.
                                            if (longPressCommand >= 0)
                                            {
                                                Action action = new Action(mySwitch, longPressCommand);
                                                SynchronizationManager.sharedInstance().pushCommand(action);
                                            }
                                        }

                                        if (isLongRelease)
                                        {
                                            // Only commands 1 and 2 get a follow-up on release,
                                            // which is command 0 for the same switch. The 16 to 31
                                            // range gets nothing on release.
                                            if (command == 1 || command == 2)
                                            {
                                                Action action = new Action(mySwitch, 0);
                                                SynchronizationManager.sharedInstance().pushCommand(action);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs after whichever branch handled the click, including the target fragment case, so
        // every click on an item with a command also goes out as a local broadcast.
        if (isClick && item.has("command"))
        {
            int command = item.getAsJsonPrimitive("command").getAsInt();

            ContextUtils.sendLocalBroadcastForPager(command, activity);
        }

        // Handled actions are consumed. This includes the null-event long-press check, whose
        // return value the runnable ignores.
        return true;
    }

    /**
     * Vibrates for 500 ms, then toggles the pressed state counter times, millis apart, with odd
     * steps pressing and even steps releasing. Example: counter 6 with millis 100 presses at 100,
     * 300 and 500 ms and releases at 200, 400 and 600 ms. An odd counter leaves the view pressed.
     */
    public void blink(final View view, int counter, int millis)
    {
        vibrate(500);

        Runnable runnablePressed = new Runnable()
        {
            @Override
            public void run()
            {
                view.setPressed(true);
            }
        };
        Runnable runnableUnpressed = new Runnable()
        {
            @Override
            public void run()
            {
                view.setPressed(false);
            }
        };

        for (int i = 1; i <= counter; i++)
        {
            int delay = i * millis;
            if (i % 2 > 0)
            {
                view.postDelayed(runnablePressed, delay);
            }
            else
            {
                view.postDelayed(runnableUnpressed, delay);
            }
        }
    }

    /**
     * Uses the activity's vibrator service; duration is in milliseconds.
     */
    private void vibrate(int duration)
    {
        Vibrator vibratorService = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibratorService.vibrate(duration);
    }
}
