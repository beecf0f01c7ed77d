/*
 * Holds one scheduled switching event: its time of day as hours and minutes, a command, two target
 * values, flags for active and on, and links to a scheduler id and a scene id. Gson maps the
 * onValue field to the JSON key "on". Events sort by time of day through compareTo, so a list of
 * them can be put in the order they fire within a day.
 */
package ch.feller.common.data;

import com.google.gson.annotations.SerializedName;

public class SchedulerEvent extends DataObject implements Comparable<SchedulerEvent> {

    private int active;

    private int command;

    private long schedulerId;

    private int switchTimeHours;

    private int switchTimeMinutes;

    private float targetValue2;

    private float targetValue;

    private int job;

    /**
     * Gson reads and writes this field under the JSON key "on", and getOn and setOn are its
     * accessors.
     */
    @SerializedName("on")
    private int onValue;

    private long sceneId;

    private String key;

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public long getSchedulerId() {
        return schedulerId;
    }

    public void setSchedulerId(long schedulerId) {
        this.schedulerId = schedulerId;
    }

    public int getSwitchTimeHours() {
        return switchTimeHours;
    }

    public void setSwitchTimeHours(int switchTimeHours) {
        this.switchTimeHours = switchTimeHours;
    }

    public int getSwitchTimeMinutes() {
        return switchTimeMinutes;
    }

    public void setSwitchTimeMinutes(int switchTimeMinutes) {
        this.switchTimeMinutes = switchTimeMinutes;
    }

    public float getTargetValue2() {
        return targetValue2;
    }

    public void setTargetValue2(float targetValue2) {
        this.targetValue2 = targetValue2;
    }

    public float getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(float targetValue) {
        this.targetValue = targetValue;
    }

    public int getJob() {
        return job;
    }

    public void setJob(int job) {
        this.job = job;
    }

    public int getOn() {
        return onValue;
    }

    public void setOn(int on) {
        this.onValue = on;
    }

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Orders events by hour first and looks at minutes only when the hours tie. Every other field
     * is ignored, so two events at the same time compare as 0 even if their commands differ.
     * Example: 7:45 against 8:10 gives -1 from the hours alone, and 7:30 against 7:45 ties on the
     * hour and gives -1 from the minutes.
     */
    @Override
    public int compareTo(SchedulerEvent another) {
        int result = 0;

        if (getSwitchTimeHours() < another.getSwitchTimeHours()) {
            result = -1;
        }
        else if (getSwitchTimeHours() == another.getSwitchTimeHours()) {
            result = 0;
        }
        else {
            result = 1;
        }

        // same hour: compare minutes.
        if (result == 0) {
            if (getSwitchTimeMinutes() < another.getSwitchTimeMinutes()) {
                result = -1;
            }
            else if (getSwitchTimeMinutes() == another.getSwitchTimeMinutes()) {
                result = 0;
            }
            else {
                result = 1;
            }
        }

        return result;
    }
}
