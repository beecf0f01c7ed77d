/*
 * Stored scheduler record with title, symbol, group, key, site, type, weekday mask and enable and
 * hide flags. Its actions and events are not held here but fetched from ApplicationDataService on
 * each call. Schedulers sort by ascending order.
 */
package ch.feller.common.data;

import ch.feller.common.ApplicationDataService;

import java.util.List;

/**
 * Scheduler data: its events (times) and actions (switches) refer to it by id.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class Scheduler extends DataObject implements Comparable<Scheduler> {

    private String title;
    private String symbol;
    private String groupTitle;
    private String key;
    private long siteId;
    private int sortOrder;

    /**
     * 1 automation, 2 presence simulation, 3 manual.
     */
    private int type;

    /**
     * Weekday bits, Monday = 1 ... Sunday = 64.
     */
    private int days;
    // New schedulers start enabled and not hidden.
    private boolean enabled = true;
    private boolean hidden;

    @Override
    public int compareTo(Scheduler another) {
        // Example: order 2 sorts before 5, since 2 - 5 is negative.
        return this.getOrder() - another.getOrder();
    }

    public List<SchedulerAction> getActions() {
        // The null second argument is passed as is; each call fetches anew rather than caching.
        return ApplicationDataService.getInstance().getAvailableSchedulerActions(this, null);
    }

    public List<SchedulerEvent> getEvents() {
        return ApplicationDataService.getInstance().getSchedulerEvents(this);
    }

    public String getTitle() {
        // A null title reads as "", so callers need no null check.
        return (title == null) ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    // The group is stored in groupTitle.
    public String getGroup() {
        return groupTitle;
    }

    public void setGroup(String group) {
        this.groupTitle = group;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    // The order accessors read and write sortOrder.
    public int getOrder() {
        return sortOrder;
    }

    public void setOrder(int order) {
        this.sortOrder = order;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDays() {
        // Weekday bit mask, e.g. 31 for Monday to Friday (1+2+4+8+16).
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
