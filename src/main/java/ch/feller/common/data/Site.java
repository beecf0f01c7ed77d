/*
 * Describes a site with its Wi-Fi SSIDs, display order, demo flag and related gateways, rooms and
 * scenes, and can write the whole site tree out as JSON text. toJson appends keys in a fixed order
 * into one StringBuilder and calls put helpers that fetch the children from the
 * ApplicationDataService singleton and nest them: gateways hold switches, and scenes hold actions.
 * Each child points back to its parent through a path string such as "\/Site\/p<id>". Several
 * SSIDs are kept in one string joined by ":::", and the SSID helpers split, join and search it.
 * Sites sort with non-demo sites first, then by order.
 */
package ch.feller.common.data;

import android.content.Context;
import android.text.TextUtils;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.utils.data.StringUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class Site extends DataObject implements Comparable<Site> {

    @Ignore
    private List<Gateway> gateways;

    /**
     * Holds one or more SSIDs joined by ":::", such as "home:::garage". It may be null, which
     * getSsid reports as an empty string.
     */
    private String ssid;

    /**
     * Starts as the time in milliseconds when the object is built, and setCreationDate can replace
     * it.
     */
    private long creationDate = System.currentTimeMillis();

    private boolean isDemoSite;

    /**
     * Gson uses the JSON key "order", the accessors are getOrder and setOrder, and compareTo sorts
     * on this value.
     */
    @SerializedName("order")
    private int sortOrder;

    private int storeCredentials;

    private String symbol;

    private String title;

    /**
     * Cupboard does not store this list, and toJson fetches rooms from ApplicationDataService
     * instead of reading it.
     */
    @Ignore
    private List<Room> rooms;

    @Ignore
    private List<Scene> scenes;

    /**
     * Gson maps this to the JSON key "class", but toJson writes the literal "Site" rather than
     * this field.
     */
    @Ignore
    @SerializedName("class")
    private String classname;

    /**
     * toJson builds the path from getId() and never reads this field.
     */
    @Ignore
    private String uriPath;

    /**
     * Defaults to 200 unless a setter or deserialization replaces it.
     */
    private int moveTime = 200;

    private String ntp;

    @Ignore
    private int simulationMode;

    /**
     * Any non-demo site sorts before any demo site. Within the same group the order values are
     * subtracted, so orders 3 and 5 give -2 and the site with order 3 comes first.
     */
    @Override
    public int compareTo(Site another) {
        int result = 0;

        if (!this.isDemoSite() && another.isDemoSite()) {
            result = -1;
        }
        else if (this.isDemoSite() && !another.isDemoSite()) {
            result = 1;
        }
        else {
            result = this.getOrder() - another.getOrder();
        }

        return result;
    }

    public String getSsid() {
        // A null SSID is reported as an empty string, so callers never get null here.
        if (ssid == null) {
            return "";
        }
        return ssid;
    }

    /**
     * Builds the JSON by hand in a fixed key order. Each put helper ends its array with a trailing
     * comma, so title, written last, is the only key with no comma after it and the object closes
     * cleanly. Text passed through StringUtils.quote gets its own quotes, while symbol and the
     * path ids are placed inside literal quotes.
     */
    public String toJson(Context context) {
        StringBuilder sb = new StringBuilder();

        sb.append("{\n");

        sb.append("\"ssid\" : ");
        sb.append(StringUtils.quote(ssid));
        sb.append(",\n");

        sb.append("\"symbol\" : \"");
        sb.append(symbol);
        sb.append("\",\n");

        // The Java literal "\\/" writes "\/", a JSON escape for a slash. A site with id 12 gives
        // "\/Site\/p12", which a JSON reader reads as "/Site/p12".
        sb.append("\"uriPath\" : \"\\/Site\\/p");
        sb.append(this.getId());
        sb.append("\",\n");

        putGateways(context, sb);

        sb.append("\"order\" : ");
        sb.append(sortOrder);
        sb.append(",\n");

        sb.append("\"isDemoSite\" : ");
        sb.append(isDemoSite);
        sb.append(",\n");

        putScenes(context, sb);

        sb.append("\"class\" : \"Site\",\n");

        putRooms(context, sb);

        sb.append("\"title\" : ");
        sb.append(StringUtils.quote(title));
        sb.append("\n");

        sb.append("}");

        return sb.toString();
    }

    /**
     * Writes the rooms that ApplicationDataService returns for this site's id. A null list gives
     * an empty array, and the array always ends with "],\n" so the caller can follow it with
     * another key.
     */
    private void putRooms(Context context, StringBuilder sb) {
        sb.append("\"rooms\" : [\n");
        List<Room> rooms = ApplicationDataService.getInstance().getAvailableRooms(
                this.getId());
        if (rooms != null) {
            for (Room room : rooms) {
                sb.append("{\n");

                sb.append("\"uriPath\" : \"\\/Room\\/p");
                sb.append(room.getId());
                sb.append("\",\n");

                sb.append("\"symbol\" : \"");
                sb.append(room.getSymbol());
                sb.append("\",\n");

                sb.append("\"accessible\" : ");
                sb.append(room.getAccessible());
                sb.append(",\n");

                sb.append("\"address\" : \"");
                sb.append(room.getAddress());
                sb.append("\",\n");

                sb.append("\"order\" : ");
                sb.append(room.getOrder());
                sb.append(",\n");

                // Every room points back to this site's id, not to an id stored on the room.
                sb.append("\"site\" : \"\\/Site\\/p");
                sb.append(this.getId());
                sb.append("\",\n");

                sb.append("\"class\" : \"Room\",\n");

                sb.append("\"title\" : ");
                sb.append(StringUtils.quote(room.getTitle()));
                sb.append("\n");

                // Only the element whose first index matches the last position is closed without a
                // comma. For three rooms, indexes 0 and 1 get "},\n" and index 2 gets "}\n".
                if (rooms.indexOf(room) == rooms.size() - 1) {
                    sb.append("}\n");
                } else {
                    sb.append("},\n");
                }
            }
        }
        sb.append("],\n");

    }

    /**
     * Writes the site's scenes, and each scene carries its actions nested through putActions. A
     * null list gives an empty array.
     */
    private void putScenes(Context context, StringBuilder sb) {
        sb.append("\"scenes\" : [\n");

        List<Scene> scenes = ApplicationDataService.getInstance()
                .getAvailableScenesForSite(this.getId());
        if (scenes != null) {
            for (Scene scene : scenes) {
                // Skips scenes with no site object or with a site id of zero or below, so only
                // scenes linked to a site are written.
                if (scene.getSite() == null || scene.getSiteId() <= 0) {
                    continue;
                }

                sb.append("{\n");

                sb.append("\"uriPath\" : \"\\/Scene\\/p");
                sb.append(scene.getId());
                sb.append("\",\n");

                sb.append("\"symbol\" : \"");
                sb.append(scene.getSymbol());
                sb.append("\",\n");

                // The actions array goes between symbol and order, and its trailing comma lets
                // order follow directly.
                putActions(scene, context, sb);

                sb.append("\"order\" : ");
                sb.append(scene.getOrder());
                sb.append(",\n");

                sb.append("\"site\" : \"\\/Site\\/p");
                // This uses the scene's own site id, unlike putRooms, which uses this site's id.
                sb.append(scene.getSiteId());
                sb.append("\",\n");

                sb.append("\"class\" : \"Scene\",\n");

                sb.append("\"title\" : ");
                sb.append(StringUtils.quote(scene.getTitle()));
                sb.append(",\n");

                sb.append("\"isFavorite\" : ");
                sb.append(scene.isFavorite());
                sb.append("\n");

                if (scenes.indexOf(scene) == scenes.size() - 1) {
                    sb.append("}\n");
                } else {
                    sb.append("},\n");
                }
            }
        }
        sb.append("],\n");

    }

    /**
     * Writes the actions ApplicationDataService holds for the scene's id. Each action links to its
     * switch as "\/Switch\/p<actionObjectId>" and back to the scene by the scene's id.
     */
    private void putActions(Scene scene, Context context, StringBuilder sb) {
        sb.append("\"actions\" : [\n");
        List<Action> actions = ApplicationDataService.getInstance()
                .getActionsForScene(scene.getId());

        if (actions != null) {
            for (Action action : actions) {
                sb.append("{\n");

                sb.append("\"uriPath\" : \"\\/Action\\/p");
                sb.append(action.getId());
                sb.append("\",\n");

                sb.append("\"class\" : \"Action\",\n");

                sb.append("\"order\" : ");
                sb.append(action.getOrder());
                sb.append(",\n");

                sb.append("\"actionObject\" : \"\\/Switch\\/p");
                sb.append(action.getActionObjectId());
                sb.append("\",\n");

                sb.append("\"scene\" : \"\\/Scene\\/p");
                sb.append(scene.getId());
                sb.append("\",\n");

                sb.append("\"command\" : ");
                sb.append(action.getCommand());
                sb.append(",\n");

                sb.append("\"targetValue\" : ");
                sb.append(action.getTargetValue());
                sb.append(",\n");

                sb.append("\"targetValue2\" : ");
                sb.append(action.getTargetValue2());
                sb.append("\n");

                if (actions.indexOf(action) == actions.size() - 1) {
                    sb.append("}\n");
                } else {
                    sb.append("},\n");
                }
            }
        }
        sb.append("],\n");
    }

    /**
     * Writes every gateway that ApplicationDataService returns for this site, each with its
     * switches nested. A null list gives an empty array.
     */
    private void putGateways(Context context, StringBuilder sb) {
        sb.append("\"gateways\" : [\n");

        List<Gateway> gateways = ApplicationDataService.getInstance().getAllGateways(
                this);
        if (gateways != null) {
            for (Gateway gateway : gateways) {
                sb.append("{\n");

                sb.append("\"reachable\" : ");
                sb.append(gateway.getReachable());
                sb.append(",\n");

                // The password and username go through StringUtils.quote, like the title, while
                // fields such as macAddress sit inside literal quotes.
                sb.append("\"password\" : ");
                sb.append(StringUtils.quote(gateway.getPassword()));
                sb.append(",\n");

                sb.append("\"macAddress\" : \"");
                sb.append(gateway.getMacAddress());
                sb.append("\",\n");

                sb.append("\"username\" : ");
                sb.append(StringUtils.quote(gateway.getUsername()));
                sb.append(",\n");

                sb.append("\"title\" : ");
                sb.append(StringUtils.quote(gateway.getTitle()));
                sb.append(",\n");

                sb.append("\"firmware\" : \"");
                sb.append(gateway.getFirmware());
                sb.append("\",\n");

                sb.append("\"url\" : \"");
                sb.append(gateway.getUrl());
                sb.append("\",\n");

                sb.append("\"order\" : ");
                sb.append(gateway.getOrder());
                sb.append(",\n");

                sb.append("\"mode\" : ");
                sb.append(gateway.getMode());
                sb.append(",\n");

                sb.append("\"symbol\" : \"");
                sb.append(gateway.getSymbol());
                sb.append("\",\n");

                // The networks array is always written empty.
                sb.append("\"networks\" : [\n],\n");

                sb.append("\"serialNumber\" : \"");
                sb.append(gateway.getSerialNumber());
                sb.append("\",\n");

                sb.append("\"site\" : \"\\/Site\\/p");
                sb.append(gateway.getSiteId());
                sb.append("\",\n");

                // The switches array goes in the middle of the gateway object, and its trailing
                // comma lets uriPath follow.
                putSwitches(context, gateway, sb);
                sb.append("\"uriPath\" : \"\\/Gateway\\/p");
                sb.append(gateway.getId());
                sb.append("\",\n");

                sb.append("\"sessionId\" : ");
                sb.append(gateway.getSessionId());
                sb.append(",\n");

                sb.append("\"active\" : ");
                sb.append(gateway.getActive());
                sb.append(",\n");

                sb.append("\"hidden\" : ");
                sb.append(gateway.isHidden());
                sb.append(",\n");

                // class is the last key of a gateway, so it has no trailing comma.
                sb.append("\"class\" : \"Gateway\"\n");

                if (gateways.indexOf(gateway) == gateways.size() - 1) {
                    sb.append("}\n");
                } else {
                    sb.append("},\n");
                }
            }
        }
        // This closing bracket has a leading space, unlike the other arrays, and ends with a comma
        // because order follows in toJson.
        sb.append(" ],\n");
    }

    /**
     * Writes the switches ApplicationDataService returns for the gateway. Each switch links back
     * through the gateway's id and, when present, to its room. A null list gives an empty array.
     */
    private void putSwitches(Context context, Gateway gateway, StringBuilder sb) {
        sb.append("\"switches\" : [\n");

        List<Switch> switches = ApplicationDataService.getInstance()
                .getAvailableSwitches(gateway);
        if (switches != null) {
            for (Switch switchObject : switches) {
                sb.append("{\n");

                sb.append("\"position\" : ");
                sb.append(switchObject.getPosition());
                sb.append(",\n");

                sb.append("\"class\" : \"Switch\",\n");

                sb.append("\"order\" : ");
                sb.append(switchObject.getOrder());
                sb.append(",\n");

                sb.append("\"type\" : ");
                sb.append(switchObject.getType());
                sb.append(",\n");

                sb.append("\"uriPath\" : \"\\/Switch\\/p");
                sb.append(switchObject.getId());
                sb.append("\",\n");

                sb.append("\"targetValue2\" : ");
                sb.append(switchObject.getTargetValue2());
                sb.append(",\n");

                sb.append("\"targetValue\" : ");
                sb.append(switchObject.getTargetValue());
                sb.append(",\n");

                sb.append("\"unit\" : \"");
                sb.append(switchObject.getUnit());
                sb.append("\",\n");

                sb.append("\"address\" : \"");
                sb.append(switchObject.getAddress());
                sb.append("\",\n");

                // A switch whose id is 0 gets no "room" key at all, and any other switch links to
                // "\/Room\/p<roomId>".
                if (switchObject.getId() != 0) {
                    sb.append("\"room\" : \"\\/Room\\/p");
                    sb.append(switchObject.getRoomId());
                    sb.append("\",\n");
                }

                sb.append("\"gateway\" : \"\\/Gateway\\/p");
                sb.append(gateway.getId());
                sb.append("\",\n");

                sb.append("\"group\" : \"");
                sb.append(switchObject.getGroup());
                sb.append("\",\n");

                sb.append("\"favoriteOrder\" : ");
                sb.append(switchObject.getFavoriteOrder());
                sb.append(",\n");

                sb.append("\"title\" : ");
                sb.append(StringUtils.quote(switchObject.getTitle()));
                sb.append(",\n");

                // definition, favorite and displayedValue are appended without quotes, exactly as
                // their string forms read.
                sb.append("\"definition\" : ");
                sb.append(switchObject.getDefinition());
                sb.append(",\n");

                sb.append("\"favorite\" : ");
                sb.append(switchObject.getFavorite());
                sb.append(",\n");

                sb.append("\"displayedValue\" : ");
                sb.append(switchObject.getDisplayedValue());
                sb.append(",\n");

                sb.append("\"symbol\" : \"");
                sb.append(switchObject.getSymbol());
                sb.append("\",\n");

                sb.append("\"command\" : ");
                sb.append(switchObject.getCommand());
                sb.append("\n");

                if (switches.indexOf(switchObject) == switches.size() - 1) {
                    sb.append("}\n");
                } else {
                    sb.append("},\n");
                }
            }
        }
        sb.append("],\n");

    }

    //SSID helper stuff
    public String[] getSsids() {
        // A null or empty store gives an empty array. Otherwise the string is split on ":::", so
        // "home:::garage" gives ["home", "garage"].
        if (ssid == null || ssid.length() == 0)
            return new String[0];
        else {
            return TextUtils.split(ssid, ":::");
        }
    }

    /**
     * Joins the array with ":::", so ["home", "garage"] is stored as "home:::garage".
     */
    public void setSsids(String[] ssids) {
        ssid = TextUtils.join(":::", ssids);
    }

    /**
     * Appends only when containsSsid answers false, using ":::" as the separator unless the store
     * is empty. Because containsSsid always answers false for a demo site, a demo site appends on
     * every call.
     */
    public void addSsid(String newSsid) {
        if (!containsSsid(newSsid)) {
            if (ssid != null && ssid.length() > 0) {
                ssid += ":::" + newSsid;
            } else {
                ssid = newSsid;
            }
        }
    }

    /**
     * A demo site, or a site with no stored SSID, never matches.
     */
    public boolean containsSsid(String ssid) {
        if (isDemoSite() || this.ssid == null) {
            return false;
        }

        // An empty argument matches only when the stored string is also empty, because getSsids
        // would return no pieces to compare.
        if (ssid.length() == 0) {
            if (this.ssid.length() == 0) {
                return true;
            }
            return false;
        }

        // Each stored SSID is compared by exact, case-sensitive equality. With "home:::garage",
        // "garage" matches, while "Garage" and "home:::garage" do not.
        for (String s : getSsids()) {
            if (s.equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public boolean isDemoSite() {
        return isDemoSite;
    }

    public void setDemoSite(boolean isDemoSite) {
        this.isDemoSite = isDemoSite;
    }

    public int getOrder() {
        return sortOrder;
    }

    public void setOrder(int order) {
        this.sortOrder = order;
    }

    public int getStoreCredentials() {
        return storeCredentials;
    }

    public void setStoreCredentials(int storeCredentials) {
        this.storeCredentials = storeCredentials;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Gateway> getGateways() {
        return gateways;
    }

    public void setGateways(List<Gateway> gateways) {
        this.gateways = gateways;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public void setRooms(List<Room> rooms) {
        this.rooms = rooms;
    }

    public List<Scene> getScenes() {
        return scenes;
    }

    public void setScenes(List<Scene> scenes) {
        this.scenes = scenes;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getUriPath() {
        return uriPath;
    }

    public void setUriPath(String uriPath) {
        this.uriPath = uriPath;
    }

    public int getMoveTime() {
        return moveTime;
    }

    public void setMoveTime(int moveTime) {
        this.moveTime = moveTime;
    }

    public String getNtp() {
        return ntp;
    }

    public void setNtp(String ntp) {
        this.ntp = ntp;
    }

    public int getSimulationMode() {
        return simulationMode;
    }

    public void setSimulationMode(int simulationMode) {
        this.simulationMode = simulationMode;
    }

}
