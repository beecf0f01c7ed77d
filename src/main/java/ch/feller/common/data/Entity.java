/*
 * Lists the stored entity kinds, each carrying a fixed name string that getValue returns; for
 * example, SCHEDULER_ACTION yields "SchedulerAction".
 */
package ch.feller.common.data;

/**
 * Enums for entities.
 */
public enum Entity {

    SITE("Site"),
    GATEWAY("Gateway"),
    ROOM("Room"),
    SWITCH("Switch"),
    SCENE("Scene"),
    ACTION_OBJECT("ActionObject"),
    NETWORK("Network"),
    SCHEDULER("Scheduler"),
    SCHEDULER_ACTION("SchedulerAction"),
    SCHEDULER_EVENT("SchedulerEvent");

    private String entity;

    private Entity(String ent) {
        entity = ent;
    }

    public String getValue() {
        return entity;
    }
}
