package ch.feller.common.data;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import nl.qbusict.cupboard.annotation.Ignore;

/**
 * Room data.
 *
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class Room extends DataObject implements Comparable<Room> {

    /**
     * Title.
     */
    private String title;

    /**
     * Protected title.
     */
    private String protectedTitle;

    /**
     * Symbol.
     */
    private String symbol;

    /**
     * Hide room.
     */
    private boolean hidden;

    /**
     * Order.
     */
    @SerializedName("order")
    private int sortOrder;

    /**
     * Site ID.
     */
    private long siteId;

    /**
     * Accessible.
     */
    private int accessible;

    /**
     * Address.
     */
    private String address;

    /**
     * Memory-only URI of the site for this room.
     */
    @Ignore
    private String siteUri;

    /**
     * Memory-only association with the switches in this room.
     */
    @Ignore
    private ArrayList<String> switches;

    /**
     * Memory-only relative URI path for the room.
     */
    @Ignore
    private String uriPath;

    /**
     * Get whether to hide room.
     *
     * @return Whether to hide room.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Set whether to hide room.
     *
     * @param hidden Whether to hide room.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Get order in Site.
     *
     * @return Order in Site.
     */
    public int getOrder() {
        return sortOrder;
    }

    /**
     * Set order.
     *
     * @param order Order to be set.
     */
    public void setOrder(int order) {
        this.sortOrder = order;
    }

    /**
     * Get site ID.
     *
     * @return Site ID.
     */
    public long getSiteId() {
        return siteId;
    }

    /**
     * Set site ID.
     *
     * @param siteId Site ID to be set.
     */
    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    /**
     * Get symbol.
     *
     * @return Symbol.
     */
    public String getSymbol() {
        return symbol;
    }

    /**
     * Set symbol.
     *
     * @param symbol Symbol to be set.
     */
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Get title.
     *
     * @return Title.
     */
    public String getTitle() {
        return (title == null) ? "" : title;
    }

    /**
     * Set title.
     *
     * @param title Title to be set.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get protected title.
     *
     * @return Protected title.
     */
    public String getProtectedTitle() {
        return protectedTitle;
    }

    /**
     * Set protected title.
     *
     * @param protectedTitle Protected title to be set.
     */
    public void setProtectedTitle(String protectedTitle) {
        this.protectedTitle = protectedTitle;
    }

    /**
     * Get address.
     *
     * @return Address.
     */
    public String getAddress() {
        return (address == null) ? "" : address;
    }

    /**
     * Set address.
     *
     * @param address Address to be set.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Get accessible.
     *
     * @return Accessible.
     */
    public int getAccessible() {
        // Zeptrion always reports rooms as accessible, whatever value is stored.
        return CommonApplication.isZeptrion() ? 1 : accessible;
    }

    /**
     * Set accessible.
     *
     * @param accessible Accessible to be set.
     */
    public void setAccessible(int accessible) {
        this.accessible = accessible;
    }

    /**
     * Get site.
     *
     * @return Site.
     */
    public Site getSite() {
        return ApplicationDataService.getInstance().getSiteById(siteId);
    }

    /**
     * Set site.
     *
     * @param site Site to be set.
     */
    public void setSite(Site site) {
        // The site must be non-null; only its id is kept.
        this.siteId = site.getId();
    }

    /**
     * Get switches.
     *
     * @return Switches.
     */
    public ArrayList<String> getSwitches() {
        return switches;
    }

    /**
     * Set switches.
     *
     * @param switches Switches to be set.
     */
    public void setSwitches(ArrayList<String> switches) {
        this.switches = switches;
    }

    /**
     * Get URI path.
     *
     * @return URI path.
     */
    public String getUriPath() {
        return (uriPath == null) ? "" : uriPath;
    }

    /**
     * Set URI path.
     *
     * @param uriPath URI path to be set.
     */
    public void setUriPath(String uriPath) {
        this.uriPath = uriPath;
    }

    /**
     * Get site URL.
     *
     * @return Site URL
     */
    public String getSiteUri() {
        return siteUri;
    }

    /**
     * Set site URL.
     *
     * @param siteUri Site URL.
     */
    public void setSiteUri(String siteUri) {
        this.siteUri = siteUri;
    }

    @Override
    public int compareTo(Room another) {
        // Subtraction can overflow when the order values have large opposite signs, which would
        // reverse the result. This is fine for small sort indices.
        return this.getOrder() - another.getOrder();
    }
}
