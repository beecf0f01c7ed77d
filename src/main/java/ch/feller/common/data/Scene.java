package ch.feller.common.data;

import ch.feller.common.ApplicationDataService;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

/**
 * Scene data.
 *
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class Scene extends DataObject implements Comparable<Scene> {

    /**
     * Fixed scene names, to be displayed translated on the user interface.
     */
    public static final String SCENE_STAND_BY = "STR_STANDBY";
    public static final String SCENE_COMFORT = "STR_COMFORT";
    public static final String SCENE_NIGHT = "STR_NIGHT";
    // These values are string keys, not display text; they are translated before being shown.
    public static final String SCENE_PRTOTECTION = "STR_PROTECTION";

    /**
     * Title.
     */
    private String title;

    /**
     * Selected.
     */
    private int selected;

    /**
     * Symbol.
     */
    private String symbol;

    /**
     * Flag indicating whether the scene has been added to the favorites.
     */
    private boolean isFavorite;

    /**
     * Hide scene.
     */
    private boolean hidden;

    /**
     * Order.
     */
    @SerializedName("order")
    private int sortOrder;

    /**
     * Scene key.
     */
    private String key;

    /**
     * Reference to scheduler event.
     */
    private long schedulerEventId;

    /**
     * Site ID.
     */
    private long siteId;

    /**
     * Memory-only list of scene actions for this particular scene.
     */
    @Ignore
    private List<Action> actions;

    /**
     * The class name that identifies the scene on the master.
     */
    @SerializedName("class")
    @Ignore
    private String classname;

    /**
     * Whether the scene comes from a TableScene.
     */
    @Ignore
    private boolean fromTableScene;

    /**
     * The switch ID that this TableScene is using as a source for its data. Memory-only.
     */
    @Ignore
    private long tableSceneSwitchId;

    /**
     * The TableScene identifier within the switch that this TableScene is using as a source for its data. Memory-only.
     */
    @Ignore
    private String tableSceneIdentifier;

    /**
     * Memory-only URI of the site that this scene is in.
     */
    @Ignore
    private String siteUri;

    public int compareTo(Scene another) {
        // Subtraction can overflow when the order values have large opposite signs, which would
        // reverse the result. This ordering is safe only while the values stay small.
        return this.getOrder() - another.getOrder();
    }

    /**
     * Get whether to hide scene.
     *
     * @return Whether to hide scene.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Set whether to hide scene.
     *
     * @param hidden Whether to hide scene.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * @return whether this scene is marked as favorite or not
     */
    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Set whether this scene is marked as favorite or not.
     *
     * @param isFavorite whether this scene is marked as favorite or not
     */
    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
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
     * Set order in Site.
     *
     * @param order Order in Site to be set.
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
        // Never returns null, so callers may use the result directly.
        return (symbol == null) ? "" : symbol;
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
     * Get selected.
     *
     * @return Selected.
     */
    public int getSelected() {
        return selected;
    }

    /**
     * Set selected.
     *
     * @param selected Selected state.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    /**
     * Get scene actions.
     *
     * @return List of scene actions.
     */
    public List<Action> getActions() {
        return actions;
    }

    /**
     * Set scene actions.
     *
     * @param actions Actions to be set.
     */
    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    /**
     * Get site.
     *
     * @return Site instance.
     */
    public Site getSite() {
        return ApplicationDataService.getInstance().getSiteById(siteId);
    }

    /**
     * Set site.
     *
     * @param site Site instance.
     */
    public void setSite(Site site) {
        // The site must be non-null; only its id is kept.
        this.siteId = site.getId();
    }

    /**
     * Get the class name used in the master.
     *
     * @return Class name, may be null.
     */
    public String getClassname() {
        return classname;
    }

    /**
     * Set the class name used in the master.
     *
     * @param classname Class name.
     */
    public void setClassname(String classname) {
        this.classname = classname;
    }

    /**
     * Get whether this scene comes from a TableScene.
     *
     * @return Whether it comes from a TableScene.
     */
    public boolean isFromTableScene() {
        return fromTableScene;
    }

    /**
     * Set whether this scene comes from a TableScene.
     *
     * @param fromTableScene Whether it comes from a TableScene.
     */
    public void setFromTableScene(boolean fromTableScene) {
        this.fromTableScene = fromTableScene;
    }

    /**
     * Get the TableScene identifier within the switch that this TableScene is using as a source for its data. Memory-only.
     *
     * @return the TableScene identifier
     */
    public String getTableSceneIdentifier() {
        // Scenes that are not from a TableScene give an empty string here, never null.
        return (tableSceneIdentifier == null) ? "" : tableSceneIdentifier;
    }

    /**
     * Set the TableScene identifier within the switch that this TableScene is using as a source for its data. Memory-only.
     *
     * @param tableSceneIdentifier the TableScene identifier
     */
    public void setTableSceneIdentifier(String tableSceneIdentifier) {
        this.tableSceneIdentifier = tableSceneIdentifier;
    }

    /**
     * Get the switch ID that this TableScene is using as a source for its data. Memory-only.
     *
     * @return the switch ID
     */
    public long getTableSceneSwitchId() {
        return tableSceneSwitchId;
    }

    /**
     * Set the switch ID that this TableScene is using as a source for its data. Memory-only.
     *
     * @param tableSceneSwitchId the switch ID
     */
    public void setTableSceneSwitchId(long tableSceneSwitchId) {
        this.tableSceneSwitchId = tableSceneSwitchId;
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

    /**
     * Get scene key.
     *
     * @return Scene key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Set scene key.
     *
     * @param key key.
     */
    public void setKey(String key) {
        this.key = key;
    }


    public long getSchedulerEventId() {
        return schedulerEventId;
    }

    public void setSchedulerEventId(long schedulerEventId) {
        this.schedulerEventId = schedulerEventId;
    }

}
