/*
 * Stored link between a scheduler and an action object by their ids, with an active flag and the
 * timer key used on the gateway; it resolves neither id itself.
 */
package ch.feller.common.data;

/**
 * Links a scheduler to a switch (action object).
 */
public class SchedulerAction extends DataObject {

    /**
     * Both ids are plain longs, 0 when never set.
     */
    private long schedulerId;
    private long actionObjectId;
    private boolean active;

    /**
     * Timer id on the KNX gateway.
     */
    private String key;

    public long getSchedulerId() {
        return schedulerId;
    }

    public void setSchedulerId(long schedulerId) {
        this.schedulerId = schedulerId;
    }

    public long getActionObjectId() {
        return actionObjectId;
    }

    public void setActionObjectId(long actionObjectId) {
        this.actionObjectId = actionObjectId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
