/*
 * Holds an action tied to a switch and a scene by their local ids, together with its command,
 * target values, sort order and fields kept only in memory. The related Switch and Scene are
 * looked up by id through the ApplicationDataService singleton on each access, so only the ids are
 * stored. getSymbol derives an icon code from the low bits of targetValue2 for one switch type and
 * otherwise uses the switch's own symbol.
 */
package ch.feller.common.data;

import ch.feller.common.ApplicationDataService;

import com.google.gson.annotations.SerializedName;

import nl.qbusict.cupboard.annotation.Ignore;

/**
 * Defines an action, which refers to switch, what command to do, value and other stuff.
 */
public class Action extends DataObject {

    // Local reference to action object
    private long actionObjectId;

    // Local reference to scene
    private long sceneId;

    private int active;
    private int command;

    /**
     * Gson reads and writes this field under the JSON key "order", and getOrder and setOrder
     * expose it under that name.
     */
    @SerializedName("order")
    private int sortOrder;

    /**
     * Both target values start at Float.MAX_VALUE and keep it until set; getRgbSwitchValue and
     * getSymbol cast them to int before masking bits.
     */
    private float targetValue = Float.MAX_VALUE;
    private float targetValue2 = Float.MAX_VALUE;

    @Ignore
    private float displayedValue = Float.MAX_VALUE;

    /**
     * Declared as a double but given the same Float.MAX_VALUE starting value as the float fields.
     */
    @Ignore
    private double position = Float.MAX_VALUE;

    @Ignore
    private int commandCount;
    @Ignore
    private String actionObjectUri;
    @Ignore
    private String sceneUri;

    @Ignore
    private int upDown;
    @Ignore
    private String parameter;

    private long dateReceived;
    private String key;

    public Action() {
        // Empty default constructor
    }

    /**
     * Stores only the switch's local id; a switch that has not been saved yet yields id 0.
     */
    public Action(Switch actionObject, int command) {
        this.actionObjectId = actionObject.getId();
        this.command = command;
    }

    /**
     * Example: a targetValue of 384 becomes int 0x180, which masks to 0x80 = 128, giving 128 / 255
     * ≈ 0.502. An unset value of Float.MAX_VALUE casts to Integer.MAX_VALUE, whose low byte is
     * 255, giving 1.0.
     */
    public float getRgbSwitchValue() {
        return ((int) targetValue & 0x000000FF) / 255.0f;   // Blue value of RGB switch, scaled to 0..1
    }

    public String getSymbol() {
        Switch actionObject = getActionObject();
        // Only switches of type 10 get a state-based symbol; every other type returns the switch's
        // own symbol.
        if (actionObject.getType() == 10) {
            // State is kept in the lowest four bits of targetValue2
            int state = (int) targetValue2 & 0xF;

            // Example: a targetValue2 of 20 gives 20 & 0xF = 4, which returns "1459_Nacht". States
            // 0, 3, 5–7 and 9–15 match no branch and fall through to the switch symbol.
            if (state == 1) {
                return "1487_Anwesend";
            } else if (state == 4) {
                return "1459_Nacht";
            } else if (state == 8) {
                return "1463_Frostschutz";
            } else if (state == 2) {
                return "1488_Abwesend";
            }
        }

        return actionObject.getSymbol();
    }

    @Override
    public String toString() {
        // Resolves the switch through the data service in order to include its title.
        return super.toString() + ", action object " + getActionObject().getTitle() + ", targetValue=" + targetValue + ", targetValue2=" + targetValue2;
    }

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

    public int getOrder() {
        return sortOrder;
    }

    public void setOrder(int order) {
        this.sortOrder = order;
    }

    public long getActionObjectId() {
        return actionObjectId;
    }

    public void setActionObjectId(long actionObjectId) {
        this.actionObjectId = actionObjectId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public float getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(float targetValue) {
        this.targetValue = targetValue;
    }

    public float getTargetValue2() {
        return targetValue2;
    }

    public void setTargetValue2(float targetValue2) {
        this.targetValue2 = targetValue2;
    }

    public float getDisplayedValue() {
        return displayedValue;
    }

    public void setDisplayedValue(float displayedValue) {
        this.displayedValue = displayedValue;
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    /**
     * Fetched from the data service by id on every call rather than cached, so it returns whatever
     * switch the service currently holds for that id.
     */
    public Switch getActionObject() {
        return ApplicationDataService.getInstance().getSwitchById(actionObjectId);
    }

    /**
     * Keeps only the id; later getActionObject calls resolve it again through the service.
     */
    public void setActionObject(Switch actionObject) {
        this.actionObjectId = actionObject.getId();
    }

    /**
     * Resolved by id through the data service on every call, in the same way as getActionObject.
     */
    public Scene getScene() {
        return ApplicationDataService.getInstance().getSceneById(sceneId);
    }

    public void setScene(Scene scene) {
        this.sceneId = scene.getId();
    }

    public int getCommandCount() {
        return commandCount;
    }

    public void setCommandCount(int commandCount) {
        this.commandCount = commandCount;
    }

    public String getActionObjectUri() {
        return actionObjectUri;
    }

    public void setActionObjectUri(String actionObjectUri) {
        this.actionObjectUri = actionObjectUri;
    }

    public String getSceneUri() {
        return sceneUri;
    }

    public void setSceneUri(String sceneUri) {
        this.sceneUri = sceneUri;
    }

    public int getUpDown() {
        return upDown;
    }

    public void setUpDown(int upDown) {
        this.upDown = upDown;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public long getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(long dateReceived) {
        this.dateReceived = dateReceived;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
