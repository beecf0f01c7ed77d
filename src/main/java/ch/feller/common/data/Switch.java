/*
 * Stored switch record that also carries live state: target and displayed values, position,
 * movement direction and running animation timers. Type 10 uses the range 5 to 35 in 0.5 steps,
 * all others 0 to 1 in 0.1 steps, and step leaves an unset value alone. Room and gateway are
 * looked up through ApplicationDataService by id on every call, and bits of definition answer the
 * capability questions.
 */
package ch.feller.common.data;

import ch.feller.common.ApplicationDataService;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import nl.qbusict.cupboard.annotation.Ignore;

/**
 * Switch (function) data. Float.MAX_VALUE marks an unset value.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class Switch extends DataObject implements Comparable<Switch> {

    private String address;
    private int command;
    private int definition;
    // Starts unset, so step keeps it unchanged until a real value is set.
    private float displayedValue = Float.MAX_VALUE;
    private boolean favorite;
    private int favoriteOrder;
    private long gatewayId;

    @SerializedName("group")
    private String groupTitle;

    @SerializedName("order")
    private int sortOrder;

    // Current position, moved by increaseDecreasePositionValue ticks and set from a double.
    private float position;
    private long roomId;
    private String roomTitle;
    private String serialNumber;
    private String symbol;
    private float targetValue;
    // Unset until a second target value is given.
    private float targetValue2 = Float.MAX_VALUE;
    private String title;
    private int type;
    private int subType;
    private String unit;
    // Movement direction: positive, negative, or 0 when still.
    private int upDown;

    /**
     * Memory-only URI of the room (import).
     */
    @Ignore
    private String roomUri;

    /**
     * Memory-only relative URI path of the switch (import).
     */
    @Ignore
    private String uriPath;

    /**
     * Running animation timers, memory-only.
     */
    private transient List<Timer> timers = new ArrayList<>();

    @Override
    public int compareTo(Switch another) {
        // Example: order 3 sorts before 7, since 3 - 7 is negative.
        return this.getOrder() - another.getOrder();
    }

    // All timer methods lock this object, so adding, cancelling and checking never interleave.
    public synchronized void addTimer(Timer timer) {
        timers.add(timer);
    }

    // Cancels and drops every timer, not just one.
    public synchronized void removeTimer() {
        for (Timer timer : timers) {
            timer.cancel();
        }
        timers.clear();
    }

    public synchronized boolean hasTimer() {
        return !timers.isEmpty();
    }

    public float getMinimum() {
        return type == 10 ? 5 : 0;
    }

    public float getMaximum() {
        return type == 10 ? 35 : 1;
    }

    /**
     * One step of 0.5 degrees (thermostat) or 10%, kept within minimum and maximum.
     */
    private float step(float value, boolean increase) {
        // Without this guard an unset value would be clamped down to the maximum.
        if (value == Float.MAX_VALUE) {
            return value;
        }
        float step = type == 10 ? 0.5f : 0.1f;
        // Example: type 10 at 34.8 increasing gives 35.3, clamped to 35; another type at 0.05
        // decreasing gives -0.05, clamped to 0.
        return Math.max(getMinimum(), Math.min(getMaximum(), value + (increase ? step : -step)));
    }

    public void increaseDecreaseTargetValue(boolean increase) {
        targetValue = step(targetValue, increase);
    }

    public void increaseDecreaseDisplayValue(boolean increase) {
        displayedValue = step(displayedValue, increase);
    }

    /**
     * One tick of the simulated movement: 0.5 degrees per second (thermostat), 2% per 100 ms otherwise.
     */
    public void increaseDecreasePositionValue(boolean increase) {
        float step = type == 10 ? 0.5f : 0.02f;
        // Position changes without clamping, e.g. 0.99 + 0.02 gives 1.01.
        position += increase ? step : -step;
    }

    public float displayedTemperatureForTargetTemperature(float targetTemperature) {
        // The target is sent as absolute temperature (DPT9), so both scales are the same.
        return targetTemperature;
    }

    // Identity as well, the inverse of displayedTemperatureForTargetTemperature.
    public float targetTemperatureForDisplayedTemperature(float displayedTemperature) {
        return displayedTemperature;
    }

    public float getRgbSwitchValue() {
        // The float is cast to int before masking, e.g. 511 keeps 0xFF and gives 1.0.
        return ((int) targetValue & 0x000000FF) / 255.0f;   // Brightness byte of the packed HSV value, scaled to 0..1
    }

    public boolean needsMultipleCommandsToSend() {
        // needsMultipleCommandsToSend, canStoreScene and canEditMode test the same 0x100 bit of
        // definition, so they always agree.
        return (definition & 0x100) != 0;
    }

    public boolean canStoreScene() {
        return (definition & 0x100) != 0;
    }

    public boolean canEditMode() {
        return (definition & 0x100) != 0;
    }

    public boolean canEditTemperature() {
        // Only bit 0x1 of definition decides whether temperature can be edited.
        return (definition & 0x1) != 0;
    }

    public boolean isMoving() {
        // Any nonzero upDown counts as moving, whatever its sign.
        return upDown != 0;
    }

    public int isUpDown() {
        return upDown;
    }

    public void setUpDown(int upDown) {
        this.upDown = upDown;
    }

    public String getAddress() {
        // A null address reads as "".
        return (address == null) ? "" : address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getDefinition() {
        return definition;
    }

    public void setDefinition(int definition) {
        this.definition = definition;
    }

    public float getDisplayedValue() {
        return displayedValue;
    }

    public void setDisplayedValue(float displayedValue) {
        this.displayedValue = displayedValue;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public int getFavorite() {
        // The favorite flag as 1 or 0.
        return favorite ? 1 : 0;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getFavoriteOrder() {
        return favoriteOrder;
    }

    public long getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(long gatewayId) {
        this.gatewayId = gatewayId;
    }

    public Gateway getGateway() {
        // Looked up by gatewayId on every call, not kept in this object.
        return ApplicationDataService.getInstance().getGatewayById(gatewayId);
    }

    public String getGroup() {
        return groupTitle;
    }

    public void setGroup(String group) {
        this.groupTitle = group;
    }

    public int getOrder() {
        return sortOrder;
    }

    public void setOrder(int order) {
        this.sortOrder = order;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(double position) {
        // The double is narrowed to float, so precision beyond float is lost.
        this.position = (float) position;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public Room getRoom() {
        // Looked up by roomId on every call.
        return ApplicationDataService.getInstance().getRoomById(roomId);
    }

    public void setRoom(Room room) {
        // Only the room's id is kept; a null room throws NullPointerException.
        this.roomId = room.getId();
    }

    /**
     * Own room title if set (Sonos room, demo room reference), else the title of the room.
     */
    public String getRoomTitle() {
        if (roomTitle != null && !roomTitle.isEmpty()) {
            return roomTitle;
        }
        Room room = getRoom();
        // With no own title and no room found for roomId, "" is returned.
        return (room == null) ? "" : room.getTitle();
    }

    public void setRoomTitle(String roomTitle) {
        this.roomTitle = roomTitle;
    }

    public String getRoomUri() {
        return roomUri;
    }

    public String getUriPath() {
        return uriPath;
    }

    public String getSymbol() {
        // A null symbol reads as "".
        return (symbol == null) ? "" : symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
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

    public String getTitle() {
        // A null title reads as "".
        return (title == null) ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
