/*
 * Keeps the app's configuration data (sites, gateways, rooms, switches, scenes with their actions,
 * schedulers with their actions and events, and networks) in in-memory lists loaded from SQLite
 * through Cupboard, and writes each change through to the database. One shared instance is created
 * by getInstance(Context), and loadData must run before any finder because the lists stay null
 * until it fills them; migrate reads those lists, so it belongs after loadData. Insert methods
 * write the row and append the object to its list, update methods only write the row, and delete
 * methods first remove child objects, then the row and the list entry. Finders filter the lists,
 * menu builders turn the results into CommonMenuItem lists for screens, and reflection-based
 * accessors read and write properties by entity and key name.
 */
package ch.feller.common;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.data.SwitchTypes;
import ch.feller.common.data.categories.Categories;
import ch.feller.common.data.database.DatabaseHelper;
import ch.feller.common.data.functionsMenu.FunctionsMenu;
import ch.feller.common.data.functionsMenu.FunctionsMenuItem;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.data.services.CategoriesService;
import ch.feller.common.data.services.DefaultScenesService;
import ch.feller.common.data.services.DemoSitesService;
import ch.feller.common.data.services.FunctionsMenuService;
import ch.feller.common.data.services.MainMenuService;
import ch.feller.common.data.services.SettingsMenuService;
import ch.feller.common.data.services.SymbolsService;
import ch.feller.common.data.services.ViewControlIdentifiersService;
import ch.feller.common.helpers.ApplicationDataServiceJsonHelper;
import ch.feller.common.model.AppModel;
import ch.feller.common.model.AstroTimes;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;
import ch.feller.common.widget.AppWidgetLarge;
import ch.feller.common.widget.SceneAppWidget;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

public class ApplicationDataService {
	/**
	 * Preference key for the one-time switch group migration in migrateDatabase; once it is true,
	 * that migration is skipped on every later start.
	 */
	public static final String DID_MIGRATION_TO_DATA_SERVICE_11 = "DidMigrationToDataService11";
	/**
	 * Shared instance set only by getInstance(Context); many methods call getInstance() on
	 * themselves, so an object built directly with the public constructor still routes those calls
	 * to this one.
	 */
	private static ApplicationDataService instance;

	/**
	 * Creates the instance lazily on the first call; later calls ignore the passed context and
	 * return the instance built with the first one.
	 */
	public static ApplicationDataService getInstance(Context context) {
		if (instance == null) {
			instance = new ApplicationDataService(context);
		}
		return instance;
	}

	/**
	 * Returns null until getInstance(Context) has run at least once, so callers of this overload
	 * depend on that earlier setup.
	 */
	public static ApplicationDataService getInstance() {
		return instance;
	}

	/**
	 * Used for string resources, default shared preferences, database deletion and widget
	 * broadcasts.
	 */
	private Context context;
	private DatabaseHelper databaseHelper;

	/**
	 * Becomes true only at the end of loadData and is never reset here.
	 */
	private boolean isLoaded;
	/**
	 * Null means no site is selected; getActiveSiteId turns that into -1, and setActiveSite is the
	 * only writer.
	 */
	private Site activeSite;

	private ApplicationDataServiceJsonHelper applicationDataServiceJsonHelper;
	/**
	 * Created once in the constructor and returned by getSwitchTypesKnx, so every caller shares
	 * one instance.
	 */
	private SwitchTypes switchTypesKnx;

	// Sites
	private List<Site> allSites;

	// Gateways
	private List<Gateway> allGateways;

	// Scenes
	private List<Scene> allScenes;

	// Rooms
	private List<Room> allRooms;

	// Switches
	private List<Switch> allSwitches;

	// Actions
	private List<Action> allActions;

	// SmartButton Scenes
	private Scene sceneForSmartButton;

	// Schedulers
	private List<Scheduler> allSchedulers;
	/**
	 * Scheduler actions tie a scheduler to a switch by id, and scheduler events hold the time,
	 * command and job number of a scheduler; both are matched through getSchedulerId.
	 */
	private List<SchedulerAction> allSchedulerActions;
	private List<SchedulerEvent> allSchedulerEvents;

	// Networks
	private List<Network> allNetworks;

	/**
	 * 
	 * Class constructor
	 * 
	 */
	public ApplicationDataService(Context context) {
		// The order below matters: the JSON provisioning services are loaded first, so the
		// template and default scenes used by loadData are ready, and Cupboard is configured
		// before the database helper is made.
		this.context = context;
		switchTypesKnx = new SwitchTypes();

		this.applicationDataServiceJsonHelper = new ApplicationDataServiceJsonHelper(context);
		this.applicationDataServiceJsonHelper.loadJsonData();

		// Installs a Cupboard with annotation support as the process-wide default; every
		// CupboardFactory.cupboard() call in this class uses this configuration.
		CupboardBuilder builder = new CupboardBuilder();
		builder.useAnnotations();
		Cupboard customCupboard = builder.build();
		CupboardFactory.setCupboard(customCupboard);
		databaseHelper = new DatabaseHelper(context);
		try {
			// Opens the database right away so a broken database file fails here rather than in
			// the first query.
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			String dbPath = db.getPath();
			Log.v(CommonApplication.LOG_TAG, "Database opened: " + dbPath);
		} catch (SQLiteException sqliteException) {
			// The database file is deleted before the exception is rethrown, so construction still
			// fails but the damaged file is gone.
			context.deleteDatabase("Feller.sqlite");
			throw sqliteException;
		}
	}

	/** Active site **/

	/**
	 * getter for active site
	 * 
	 * @return site id or -1 if none selected
	 */
	public long getActiveSiteId() {
		// Returns -1 when no site is selected, which no site id in the filters below is expected
		// to equal.
		if (activeSite != null) {
			return activeSite.getId();
		}
		return -1;
	}

	public Site getActiveSite() {
		return activeSite;
	}

	public void setActiveSite(Site activeSite, boolean forceNotification) {
		// when nothing changes, ignore it
		if (((this.activeSite != null && activeSite == null) || (this.activeSite == null && activeSite != null)
				|| (this.activeSite != null && activeSite != null && this.activeSite.getId() != activeSite.getId()))) {
			// Persists the new choice, including null, before any other step, so the stored
			// current site follows this field.
			SettingsManager.getInstance().setCurrentSite(activeSite, CommonApplication.getContext());
			// stop indications of the previously active real site
			if (this.activeSite != null && !this.activeSite.isDemoSite()) {
				SynchronizationManager.sharedInstance().stopIndications();
			}
			// The field is assigned before the gateway loop, so code reached from updateGateway or
			// updateFirmwareStatus already sees the new site.
			this.activeSite = activeSite;
			if (activeSite != null) {
				// For each visible gateway of the new site, a firmware status of 3 or more resets
				// reachable to 0 and is written back; every gateway then gets
				// updateFirmwareStatus.
				for (Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(activeSite)) {
					// reset old firmwareStatus and force a check
					if (gateway.getFirmwareStatus() >= 3) {
						gateway.setReachable(0);
						ApplicationDataService.getInstance().updateGateway(gateway);
					}
					// update firmwareStatus of current gateway immediately
					gateway.updateFirmwareStatus();
				}
			}
			// note that demo sites do not need indications or synchronization
			if (activeSite != null && !activeSite.isDemoSite()) {
				// but only real sites do
				// avoiding any synchronization when in a discovery, and when the app is not visible
				if (!SynchronizationManager.sharedInstance().isDiscoveryInProgress() && AppModel.getInstance().isResumed()) {
					// Starts only for a real site, with no discovery running and the app model
					// reporting resumed.
					SynchronizationManager.sharedInstance().startIndications();
				}
			}
			// loadData passes false here, so the initial selection at start-up sends no
			// onActiveSiteChanged broadcast.
			if (forceNotification) {
				ContextUtils.sendLocalBroadcast("ch.feller.common.onActiveSiteChanged", CommonApplication.getContext());
			}
		}
	}

	/**
	 * Selects a site and sends the onActiveSiteChanged broadcast when the selection changes.
	 */
	public void setActiveSite(Site activeSite) {
		setActiveSite(activeSite, true);
	}

	/**
	 * Takes the highest access level over the visible gateways of the active site; with no
	 * gateways the result is 0, for example levels 1 and 3 give 3.
	 */
	public int getUserAccessLevel() {
		int accessLevel = 0;
		for (Gateway gateway : getAvailableGateways(activeSite)) {
			accessLevel = Math.max(accessLevel, gateway.getAccessLevel());
		}
		return accessLevel;
	}

	/**
	 * Every read and write in this class goes through this call instead of keeping a database
	 * reference of its own.
	 */
	public SQLiteDatabase getDb() {
		return databaseHelper.getWritableDatabase();
	}

	/**
	 * Synchronized like the other store methods, so a reload does not interleave with inserts or
	 * deletes on the same lists.
	 */
	public synchronized void loadData() {
		System.nanoTime();
		// load sites from db
		allSites = CupboardFactory.cupboard().withDatabase(getDb()).query(Site.class).list();
		allGateways = CupboardFactory.cupboard().withDatabase(getDb()).query(Gateway.class).list();
		allSwitches = CupboardFactory.cupboard().withDatabase(getDb()).query(Switch.class).list();
		allRooms = CupboardFactory.cupboard().withDatabase(getDb()).query(Room.class).list();
		allNetworks = CupboardFactory.cupboard().withDatabase(getDb()).query(Network.class).list();
		allScenes = CupboardFactory.cupboard().withDatabase(getDb()).query(Scene.class).list();
		allActions = CupboardFactory.cupboard().withDatabase(getDb()).query(Action.class).list();
		allSchedulers = CupboardFactory.cupboard().withDatabase(getDb()).query(Scheduler.class).list();
		allSchedulerActions = CupboardFactory.cupboard().withDatabase(getDb()).query(SchedulerAction.class).list();
		allSchedulerEvents = CupboardFactory.cupboard().withDatabase(getDb()).query(SchedulerEvent.class).list();
		System.nanoTime();
		boolean hasDemoSite = false;
		// Sets hasDemoSite as soon as any site is a demo site, using OR so later sites cannot
		// clear it.
		for (Site site : allSites) {
			hasDemoSite |= site.isDemoSite();
		}
		if (!hasDemoSite) {
			// Inserts the template data whenever no demo site exists, so it is added on first
			// start and again after all demo sites were deleted.
			fillStoreWithTemplate();
		}
		// use settings manager for current site, use first site as fallback
		Site currentSite = SettingsManager.getInstance().getCurrentSite(context);
		if (currentSite == null && allSites.size() > 0) {
			currentSite = allSites.get(0);
		}
		// Runs only when nothing is active yet, so calling loadData again keeps the current
		// selection.
		if (getActiveSite() == null && currentSite != null) {
			boolean showDemoSite = SettingsManager.getInstance().isDemoSiteShown();
			Site validSite = null;
			// do not open demo site unless wanted by the user
			if (!(currentSite.isDemoSite() && !showDemoSite)) {
				validSite = currentSite;
			}
			setActiveSite(validSite, false);
		}
		// create default scenes in case no scenes exist!
		if (allScenes.size() == 0) {
			// Default scenes are added only when the scene table is completely empty, so existing
			// scenes are never mixed with defaults here.
			List<Scene> scenes = this.applicationDataServiceJsonHelper.getDefaultScenesKnxService().getDefaultScenes();
			for (Scene scene : scenes) {
				insertScene(scene);
			}
		}
		// reset gateway reachable flags above 1
		for (Gateway gateway : getAvailableGateways()) {
			if (gateway.getReachable() > 1) {
				gateway.setReachable(0);
				updateGateway(gateway);
			}
		}
		// flag data as loaded
		isLoaded = true;
	}

	/** Migration Mechanisms **/

	public void migrate() {
		// Runs the one-time group migration first, then the URL repair and the default values, all
		// on the lists filled by loadData.
		migrateDatabase();
		// fix invalid gateway urls
		for (Gateway gateway : allGateways) {
			if (gateway.getUrl() != null && !gateway.getUrl().contains("http://")) {
				gateway.setUrl("http://" + gateway.getUrl());
				ApplicationDataService.getInstance().updateGateway(gateway);
			}
		}
		// fill default values
		for (Site site : allSites) {
			// Adds the default rooms and scheduler switches for each site; outside Zeptrion builds
			// this does nothing.
			fillDefaultValuesToSite(site);
		}
	}

	public void fillStoreWithTemplate() {
		// The demo sites service must load its data before getDemoSitesKnx is read.
		this.applicationDataServiceJsonHelper.getDemoSitesKnxService().loadData();
		List<Site> sites = this.applicationDataServiceJsonHelper.getDemoSitesKnxService().getDemoSitesKnx();
		for (Site site : sites) {

			// The site is inserted first because its id is copied into rooms, gateways and scenes
			// right after; children inserted earlier would carry the wrong site id.
			insertSite(site);
			if (site.getRooms() != null) {
				for (Room room : site.getRooms()) {
					room.setSiteId(site.getId());
					insertRoom(room);
				}
			}
			if (site.getGateways() != null) {
				for (Gateway gateway : site.getGateways()) {
					gateway.setSiteId(site.getId());
					insertGateway(gateway);
					if (gateway.getSwitches() != null) {
						for (Switch mySwitch : gateway.getSwitches()) {
							mySwitch.setGatewayId(gateway.getId());
							// look for the correct roomID
							String roomKey = mySwitch.getRoomTitle().trim().toLowerCase();
							Room roomForSwitch = null;
							for (Room room : site.getRooms()) {
								if (room.getUriPath().trim().toLowerCase().equals(roomKey)) {
									roomForSwitch = room;
									break;
								}
							}
							// A switch with no matching room keeps its room id from the template
							// and is still inserted.
							if (roomForSwitch != null) {
								mySwitch.setRoomId(roomForSwitch.getId());
							}
							insertSwitch(mySwitch);
						}
					}
				}
			}
			if (site.getScenes() != null) {
				// insert scenes with actions
				for (Scene scene : site.getScenes()) {
					scene.setSiteId(site.getId());
					insertScene(scene);

					if (scene.getActions() != null) {
						for (Action action : scene.getActions()) {
							action.setSceneId(scene.getId());
							// Searches every switch of the site's gateways for a URI path equal to
							// the action's object URI, ignoring case; with several matches the
							// last one wins, and with none the action keeps its template object
							// id.
							for (Gateway gateway : site.getGateways()) {
								for (Switch mySwitch : gateway.getSwitches()) {
									if (mySwitch.getUriPath() != null && mySwitch.getUriPath().equalsIgnoreCase(action.getActionObjectUri())) {
										action.setActionObjectId(mySwitch.getId());
									}
								}
							}
							insertAction(action);
						}
					}
				}
			}

			// Default values are filled after the whole site is inserted, so the room and switch
			// lookups inside see the template rows.
			fillDefaultValuesToSite(site);
		}
	}

	public void fillDefaultValuesToSite(Site site) {
		// Only Zeptrion builds get default rooms and scheduler switches; for other builds this
		// method does nothing.
		if (CommonApplication.isZeptrion()) {
			String[] roomdNames = { "STR_LIVING_ROOM", "STR_DINING_ROOM", "STR_KITCHEN", "STR_BATH_ROOM",
					"STR_CORRIDOR", "STR_BED_ROOM", "STR_CHILDREN_ROOM", "STR_OFFICE",
					"STR_SCHEDULERS", "STR_MULTIROOM_MUSIC" };

			String[] roomSymbols = { "1625_Wohnzimmer", "1627_Esszimmer", "1626_Kueche", "1634_Badezimmer", "1636_Flur_Gang",
					"1628_Schlafzimmer", "1630_Kinderzimmer_1", "1632_Buero", "1651_Zeitschaltuhr", "1461_Musik" };

			// Pairs each name key with the symbol at the same index; the minimum keeps a length
			// mismatch from indexing past either array.
			int length = Math.min(roomdNames.length, roomSymbols.length);
			for (int i = 0; i < length; i++) {
				String protectedTitle = roomdNames[i];
				String symbol = roomSymbols[i];
				// The localized title is used for new rooms and for matching existing ones; a room
				// titled with the bare key also matches.
				String title = StringUtils.getStringResourceByName(protectedTitle, context);

				boolean foundRoom = false;
				// An existing room matches by protected title or by its title, localized or the key. A
				// title match adopts the protected title and symbol in memory only; no updateRoom
				// is called here.
				for (Room room : ApplicationDataService.getInstance().getAvailableRooms(site.getId())) {
					if (room.getProtectedTitle() != null && room.getProtectedTitle().equals(protectedTitle)) {
						foundRoom = true;
						break;
					}
					if (room.getTitle() != null && (room.getTitle().equals(title) || room.getTitle().equals(protectedTitle))) {
						foundRoom = true;
						room.setProtectedTitle(protectedTitle);
						room.setSymbol(symbol);
						break;
					}
				}

				// Missing default rooms are inserted as accessible rooms of this site, with the
				// key kept as protected title.
				if (!foundRoom) {
					Room room = new Room();
					room.setTitle(title);
					room.setSymbol(symbol);
					room.setProtectedTitle(protectedTitle);
					room.setSiteId(site.getId());
					room.setAccessible(1);

					// The schedulers and multiroom rooms keep the key as title, get orders
					// Integer.MAX_VALUE - 2 and - 1 and start hidden; getMaxOrderForRooms ignores
					// orders that high, so new rooms are numbered before them.
					if (protectedTitle.equals("STR_SCHEDULERS")) {
						room.setTitle(protectedTitle);
						room.setOrder(Integer.MAX_VALUE - 2);
						room.setHidden(true);
					}

					if (protectedTitle.equals("STR_MULTIROOM_MUSIC")) {
						room.setTitle(protectedTitle);
						room.setOrder(Integer.MAX_VALUE - 1);
						room.setHidden(true);
					}

					insertRoom(room);
				}
			}

			// get room for scheduler
			Room schedulerRoom = ApplicationDataService.getInstance().getRoomWithTitle("STR_SCHEDULERS", site);

			Switch automationSwitch = null;
			Switch presenceSwitch = null;

			// Without a scheduler room no scheduler switches are created and no actions are
			// relinked.
			if (schedulerRoom != null) {

				// get Automation and presence simulation for site
				List<Switch> switches = ApplicationDataService.getInstance().getSwitchesPerRoom(schedulerRoom);
				// Picks the type 100 and type 110 switches of the scheduler room; if several
				// exist, the last of each type in the list is kept.
				for (Switch aSwitch : switches) {
					if (aSwitch.getType() == 100) {
						automationSwitch = aSwitch;
					} else if (aSwitch.getType() == 110) {
						presenceSwitch = aSwitch;
					}
				}

				// A missing type 100 switch is created in the scheduler room without a gateway id,
				// titled with the STR_AUTOMATION key.
				if (automationSwitch == null) {
					automationSwitch = new Switch();
					automationSwitch.setType(100);
					automationSwitch.setTitle("STR_AUTOMATION");
					automationSwitch.setSymbol("1651_Zeitschaltuhr");
					automationSwitch.setRoomId(schedulerRoom.getId());
					insertSwitch(automationSwitch);
				}

				// Likewise a missing type 110 switch is created, titled with the
				// STR_PRESENCE_SIMULATION key.
				if (presenceSwitch == null) {
					presenceSwitch = new Switch();
					presenceSwitch.setType(110);
					presenceSwitch.setTitle("STR_PRESENCE_SIMULATION");
					presenceSwitch.setSymbol("1652_Anwesenheitssimulation");
					presenceSwitch.setRoomId(schedulerRoom.getId());
					insertSwitch(presenceSwitch);
				}

				List<Scene> scenes = ApplicationDataService.getInstance().getAvailableScenesForSite(site.getId());

				for (Scene scene : scenes) {
					List<Action> actions = ApplicationDataService.getInstance().getActionsForScene(scene.getId());
					for (Action action : actions) {
						// update action objects for local scenes
						if (action.getCommand() == 11001 || action.getCommand() == 11000) {
							action.setActionObject(automationSwitch);
						} else if (action.getCommand() == 11003 || action.getCommand() == 11002) {
							action.setActionObject(presenceSwitch);
						}
					}
				}
			}
		}
	}

	/**
	 * Rewrites every switch's group name once, guarded by the preference flag; every switch is
	 * written back even when its group did not change.
	 */
	private void migrateDatabase() {
		// migrate group names for switchers
		boolean migrated = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
				.getBoolean(DID_MIGRATION_TO_DATA_SERVICE_11, false);
		if (!migrated) {
			if (CommonApplication.isZeptrion()) {
				List<Switch> switches = getAvailableSwitches();
				for (Switch localSwitch : switches) {
					int type = localSwitch.getType();
					// Zeptrion switch types 1 and 3 become Lights, 5 Blinds, 6 Shutters, and every
					// other type Others.
					switch (type) {
					case 1:
					case 3:
						localSwitch.setGroup("Lights");
						break;
					case 5:
						localSwitch.setGroup("Blinds");
						break;
					case 6:
						localSwitch.setGroup("Shutters");
						break;
					default:
						localSwitch.setGroup("Others");
						break;
					}
					updateSwitch(localSwitch);
				}
			} else {
				// For other builds each category string from Categories.CategoryKnx is replaced by
				// its fixed group name; groups matching no category keep their value.
				List<Switch> switches = getAvailableSwitches();
				for (Switch localSwitch : switches) {
					if (localSwitch.getGroup().equals(Categories.CategoryKnx.LIGHTS.getCategory())) {
						localSwitch.setGroup("Lights");
					}
					if (localSwitch.getGroup().equals(Categories.CategoryKnx.BLINDS.getCategory())) {
						localSwitch.setGroup("Blinds");
					}
					if (localSwitch.getGroup().equals(Categories.CategoryKnx.PLUGS.getCategory())) {
						localSwitch.setGroup("Plugs");
					}
					if (localSwitch.getGroup().equals(Categories.CategoryKnx.CLIMATE.getCategory())) {
						localSwitch.setGroup("Climate");
					}
					if (localSwitch.getGroup().equals(Categories.CategoryKnx.SECURITY.getCategory())) {
						localSwitch.setGroup("Security");
					}
					if (localSwitch.getGroup().equals(Categories.CategoryKnx.OTHERS.getCategory())) {
						localSwitch.setGroup("Others");
					}
					updateSwitch(localSwitch);
				}
			}
			// The flag is set only after every switch is written, so an interrupted run repeats
			// the migration on the next start.
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
					.putBoolean(DID_MIGRATION_TO_DATA_SERVICE_11, true).apply();
		}
	}

	/**
	 * Logs a count and one line per row for each table, reading the cached lists rather than the
	 * database.
	 */
	public void dumpDatabase() {
		List<Site> sites = getAvailableSites();
		Log.d(CommonApplication.LOG_TAG, "Sites (" + sites.size() + ")");
		for (Site site : sites) {
			Log.e(CommonApplication.LOG_TAG, "ID:" + site.getId() + " / Title:" + site.getTitle());
		}
		Log.v(CommonApplication.LOG_TAG, sites.toString());

		List<Gateway> gateways = getAllGateways();
		Log.d(CommonApplication.LOG_TAG, "Gateways (" + gateways.size() + ")");
		for (Gateway gateway : gateways) {
			Log.e(CommonApplication.LOG_TAG,
					"ID:" + gateway.getId() + " / Title:" + gateway.getTitle() + " / IP:" + gateway.getAddress() + " / Site ID:"
							+ gateway.getSiteId());
		}

		List<Room> rooms = getAvailableRooms();
		Log.d(CommonApplication.LOG_TAG, "Rooms (" + rooms.size() + ")");
		for (Room room : rooms) {
			Log.e(CommonApplication.LOG_TAG, "ID:" + room.getId() + " / Title:" + room.getTitle() + " / Site ID:" + room.getSiteId());
		}

		List<Scene> scenes = getAllScenes();
		Log.d(CommonApplication.LOG_TAG, "Scenes (" + scenes.size() + ")");
		for (Scene scene : scenes) {
			Log.e(CommonApplication.LOG_TAG, "ID:" + scene.getId() + " / Title:" + scene.getTitle() + " / Site ID:" + scene.getSiteId());
		}

		List<Switch> switches = getAvailableSwitches();
		Log.d(CommonApplication.LOG_TAG, "Switches (" + switches.size() + ")");
		for (Switch mySwitch : switches) {
			Log.e(CommonApplication.LOG_TAG, "ID:" + mySwitch.getId() + " / Title:" + mySwitch.getTitle() + " / Gateway ID:"
					+ mySwitch.getGatewayId() + " / Room ID:" + mySwitch.getRoomId());
		}

		List<Action> actions = getAvailableActions();
		Log.d(CommonApplication.LOG_TAG, "Actions (" + actions.size() + ")");
		for (Action action : actions) {
			Log.e(CommonApplication.LOG_TAG, "ID:" + action.getId() + " / Title:" + action.getActionObjectId());
		}

		List<Network> networks = getAvailableNetworks();
		Log.d(CommonApplication.LOG_TAG, "Networks (" + networks.size() + ")");
		for (Network network : networks) {
			Log.e(CommonApplication.LOG_TAG,
					"ID:" + network.getId() + " / Title:" + network.getTitle() + " / Gateway ID:" + network.getGatewayId());
		}

		List<Scheduler> schedulers = getAvailableSchedulers();
		Log.d(CommonApplication.LOG_TAG, "Schedulers (" + schedulers.size() + ")");
		for (Scheduler scheduler : schedulers) {
			Log.e(CommonApplication.LOG_TAG,
					"ID:" + scheduler.getId() + " / Title:" + scheduler.getTitle() + " / Site ID:" + scheduler.getSiteId());
		}

		List<SchedulerAction> schedulerActions = getAvailableSchedulerActions();
		Log.d(CommonApplication.LOG_TAG, "SchedulerActions (" + schedulerActions.size() + ")");
		for (SchedulerAction schedulerAction : schedulerActions) {
			Log.e(CommonApplication.LOG_TAG, "ID:" + schedulerAction.getId() + " / Action Object ID:"
					+ schedulerAction.getActionObjectId() + " / Scheduler ID:" + schedulerAction.getSchedulerId());
		}

		List<SchedulerEvent> schedulerEvents = getAvailableSchedulerEvents();
		Log.d(CommonApplication.LOG_TAG, "Schedulers (" + schedulerEvents.size() + ")");
		for (SchedulerEvent schedulerEvent : schedulerEvents) {
			Log.e(CommonApplication.LOG_TAG, "ID:" + schedulerEvent.getId() + " / Time:" + schedulerEvent.getSwitchTimeHours() + ":"
					+ schedulerEvent.getSwitchTimeMinutes() + ": / Scheduler ID:" + schedulerEvent.getSchedulerId());
		}

	}

	/* Array conversion functions */

	public static long[] objectListToArray(List<? extends DataObject> entities) {
		long ids[] = new long[entities.size()];
		for (int i = 0; i < entities.size(); i++) {
			ids[i] = entities.get(i).getId();
		}
		return ids;
	}

	/* Data Store functions */

	// Scene

	public synchronized Scene getSceneById(long id) {
		for (Scene item : allScenes) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public synchronized Scene getSceneByKey(String key) {
		for (Scene item : allScenes) {
			// Scenes without a key are skipped, so a null key never matches.
			if (item.getKey() != null && item.getKey().equals(key)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Writes the row, then appends the same object to the cache so finders see it at once without
	 * a reload.
	 */
	public synchronized void insertScene(Scene item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		allScenes.add(item);
	}

	/**
	 * Only the row is written; the cached object is expected to be the one passed in. The result
	 * is 1 in every case.
	 */
	public synchronized int updateScene(Scene item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		return 1;
	}

	/**
	 * The scene's actions are deleted first, then the scene row and its cache entry; the result is
	 * 1 if the row delete reported success, else 0.
	 */
	public synchronized int deleteScene(Scene item) {
		List<Action> actions = getActionsForScene(item.getId());
		for (Action action : actions) {
			deleteAction(action);
		}
		int deleted = CupboardFactory.cupboard().withDatabase(getDb()).delete(item) ? 1 : 0;
		allScenes.remove(item);
		return deleted;
	}

	/**
	 * A null site gives an empty list; otherwise the scenes of the site that own no actions.
	 */
	public List<Scene> getEmptyScenes(Site site) {
		List<Scene> scenes = new ArrayList<Scene>();
		if (site != null) {
			List<Scene> availableScenes = getAvailableScenesForSite(site.getId());
			for (Scene scene : availableScenes) {
				int actionCount = getActionCountPerScene(scene.getId());
				if (actionCount == 0) {
					scenes.add(scene);
				}
			}
		}
		return scenes;
	}

	public synchronized void deleteEmptyScenes(Site site) {
		List<Scene> emptyScenes = getEmptyScenes(site);
		for (Scene emptyScene : emptyScenes) {
			// The four scenes with these title keys are kept even when empty, every other empty
			// scene is deleted.
			if (!emptyScene.getTitle().equals("STR_COMFORT") && !emptyScene.getTitle().equals("STR_STANDBY")
					&& !emptyScene.getTitle().equals("STR_NIGHT") && !emptyScene.getTitle().equals("STR_PROTECTION")) {
				deleteScene(emptyScene);
			}
		}
	}

	public void updateSceneVisibility(long siteId) {
		List<Scene> scenes = getAvailableScenesForSite(siteId);
		for (Scene scene : scenes) {
			updateSceneVisibility(scene);
		}
	}

	/**
	 * A scene stays visible if any action targets a switch that either has no gateway or whose
	 * gateway's active value is 1; a scene without actions is hidden. Only the in-memory flag
	 * changes here.
	 */
	public void updateSceneVisibility(Scene scene) {
		boolean hideScene = true;
		List<Action> actions = getActionsForScene(scene.getId());
		for (Action action : actions) {
			if (action.getActionObject() != null
					&& (action.getActionObject().getGateway() == null || action.getActionObject().getGateway().getActive() == 1)) {
				hideScene = false;
				break;
			}
		}
		scene.setHidden(hideScene);
	}

	public void applyLocalScene(Scene scene) {
		List<Action> actions = getActionsForScene(scene.getId());

		// Each action is pushed only when its switch has a room with accessible above 0 and either
		// no gateway or an active gateway.
		for (Action action : actions) {
			if (action.getActionObject() != null) {
				Room room = action.getActionObject().getRoom();
				Gateway gateway = action.getActionObject().getGateway();

				if (room != null && room.getAccessible() > 0) {
					if (gateway == null || gateway.getActive() == 1) {
						SynchronizationManager.sharedInstance().pushCommand(action);
					}
				}
			}
		}

		// On a demo site each action's target switch is also written back with updateSwitch.
		if (activeSite.isDemoSite()) {
			for (Action action : actions) {
				updateSwitch(action.getActionObject());
			}
		}
	}

	/**
	 * Does nothing while no site is active; otherwise runs the scene on the gateways when
	 * hasRemoteScenes is true, else action by action from here.
	 */
	public void applyScene(Scene scene) {
		if (activeSite != null) {
			if (hasRemoteScenes()) {
				SynchronizationManager.sharedInstance().requestRunScene(scene);
			} else {
				applyLocalScene(scene);
			}
		}
	}

	/**
	 * Zeptrion builds never use remote scenes; otherwise this is true only when the active site
	 * has at least one visible gateway and every visible gateway is V2.
	 */
	public boolean hasRemoteScenes() {
		if (CommonApplication.isZeptrion()) {
			return false;
		}
		// only when there are gateways and all of them are V2
		boolean hasGateways = false;
		for (Gateway gateway : getAvailableGateways(activeSite)) {
			if (!gateway.isV2()) {
				return false;
			}
			hasGateways = true;
		}
		return hasGateways;
	}

	// Site

	public synchronized Site getSiteById(long id) {
		for (Site item : allSites) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public synchronized void insertSite(Site item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		allSites.add(item);
	}

	public synchronized int updateSite(Site item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		return 1;
	}

	/**
	 * Children go first: rooms, then every gateway of the site including hidden ones (with their
	 * switches and networks), then scenes and schedulers, and last the site row.
	 */
	public synchronized int deleteSite(Site item) {
		List<Room> rooms = getAvailableRooms(item.getId());
		for (Room room : rooms) {
			deleteRoom(room);
		}
		List<Gateway> gateways = getAllGateways(item);
		for (Gateway gateway : gateways) {
			deleteGateway(gateway);
		}
		List<Scene> scenes = getAvailableScenesForSite(item.getId());
		for (Scene scene : scenes) {
			deleteScene(scene);
		}
		List<Scheduler> schedulers = getAvailableSchedulers(item.getId());
		for (Scheduler scheduler : schedulers) {
			deleteScheduler(scheduler);
		}
		int deleted = CupboardFactory.cupboard().withDatabase(getDb()).delete(item) ? 1 : 0;
		allSites.remove(item);
		return deleted;
	}

	public Site siteForSsid(String ssid) {
		// Returns the first site whose ssid equals the argument exactly.
		for (Site site : allSites) {
			if (site.getSsid().equals(ssid)) {
				return site;
			}
		}
		return null;
	}

	// Gateway

	public synchronized Gateway getGatewayById(long id) {
		for (Gateway item : allGateways) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Compares serial numbers without regard to case; a null argument returns null without
	 * scanning.
	 */
	public synchronized Gateway getGatewayBySerialNumber(String serialNumber) {
		if (serialNumber != null) {
			serialNumber = serialNumber.toLowerCase();
			for (Gateway gateway : allGateways) {
				if (gateway.getSerialNumber() != null && gateway.getSerialNumber().toLowerCase().equals(serialNumber)) {
					return gateway;
				}
			}
		}
		return null;
	}

	public synchronized Gateway getGatewayByAddress(String address) {
		for (Gateway item : allGateways) {
			// Address match is exact and case-sensitive; gateways without an address are skipped.
			if (item.getAddress() != null && item.getAddress().equals(address)) {
				return item;
			}
		}
		return null;
	}

	public synchronized Gateway getGatewayByName(String name) {
		for (Gateway item : allGateways) {
			// Titles are compared after lower-casing both sides; gateways without a title are
			// skipped.
			if (item.getTitle() != null && item.getTitle().toLowerCase().equals(name.toLowerCase())) {
				return item;
			}
		}
		return null;
	}

	public synchronized void insertGateway(Gateway item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		allGateways.add(item);
	}

	public synchronized int updateGateway(Gateway item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		return 1;
	}

	/**
	 * Deletes the gateway's switches (each takes its actions along) and networks before the
	 * gateway row.
	 */
	public synchronized int deleteGateway(Gateway item) {
		List<Switch> switches = getAvailableSwitches(item);
		for (Switch mySwitch : switches) {
			deleteSwitch(mySwitch);
		}
		List<Network> networks = getNetworksForGateway(item);
		for (Network network : networks) {
			deleteNetwork(network);
		}
		int deleted = CupboardFactory.cupboard().withDatabase(getDb()).delete(item) ? 1 : 0;
		allGateways.remove(item);
		return deleted;
	}

	/**
	 * Despite the name, joins the serial numbers of the gateways found for the ids, separated by
	 * ", "; ids with no gateway are skipped without leaving an empty slot, so ids 3, 9, 5 with 9
	 * unknown give two serials and one comma.
	 */
	public String gatewayTitlesFromIdArray(List<Integer> array) {
		StringBuilder gatewayTitles = new StringBuilder();
		boolean addComma = false;
		for (int gatewayId : array) {
			Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
			if (gateway != null) {
				if (addComma) {
					gatewayTitles.append(", ");
				}
				gatewayTitles.append(gateway.getSerialNumber());
				addComma = true;
			}
		}

		return gatewayTitles.toString();
	}

	/**
	 * Removes all hidden gateways.
	 */
	public void removeHiddenGateways() {
		// Iterates a copy because deleteGateway removes entries from allGateways during the loop.
		for (Gateway gateway : new ArrayList<Gateway>(allGateways)) {
			if (gateway.isHidden()) {
				deleteGateway(gateway);
			}
		}
	}

	/**
	 * Moves a gateway and its switches to another site in six numbered steps; rooms and scenes are
	 * matched by title at the destination and created there when missing, and the old site is
	 * removed once it has no visible gateway left.
	 */
	public void moveGatewayToSite(Gateway gateway, long destinationSiteId) {
		System.currentTimeMillis();
		Site startSite = gateway.getSite();
		Site endSite = ApplicationDataService.getInstance().getSiteById(destinationSiteId);
		Map<Long, Long> roomMap = new HashMap<Long, Long>();
		Map<Long, Long> sceneMap = new HashMap<Long, Long>();
		// 1. Find an existing room or create a new one if necessary
		List<Room> oldRooms = ApplicationDataService.getInstance().getAvailableRooms(startSite.getId());
		// Every room of the start site is mapped, not only the rooms used by this gateway's
		// switches.
		for (Room oldRoom : oldRooms) {
			Room newRoom = null;
			// first search the room in allRooms to get an up-to-date version
			for (Room room : allRooms) {
				// Searches the cached rooms for a destination room with the same title; the first
				// such room is reused.
				if (room.getSiteId() == destinationSiteId && room.getTitle().equals(oldRoom.getTitle())) {
					newRoom = room;
					break;
				}
			}
			if (newRoom == null) {
				newRoom = new Room();
				newRoom.setSiteId(destinationSiteId);
				newRoom.setAccessible(oldRoom.getAccessible());
				newRoom.setAddress(oldRoom.getAddress());
				newRoom.setOrder(oldRoom.getOrder());
				newRoom.setSymbol(oldRoom.getSymbol());
				newRoom.setTitle(oldRoom.getTitle());
				insertRoom(newRoom);
			}
			// roomMap maps each start-site room id to its destination room id and is read in step
			// 3.
			roomMap.put(oldRoom.getId(), newRoom.getId());
		}
		// 2. Find an existing scene or create a new one if necessary
		List<Scene> startSiteScenes = ApplicationDataService.getInstance().getAvailableScenesForSite(startSite.getId());
		for (Scene startSiteScene : startSiteScenes) {
			Scene endSiteScene = null;
			for (Scene scene : allScenes) {
				// Scenes are matched by title the same way, and sceneMap is read in step 4.
				if (scene.getSiteId() == destinationSiteId && scene.getTitle().equals(startSiteScene.getTitle())) {
					endSiteScene = scene;
					break;
				}
			}
			if (endSiteScene == null) {
				endSiteScene = new Scene();
				endSiteScene.setSiteId(destinationSiteId);
				endSiteScene.setOrder(startSiteScene.getOrder());
				endSiteScene.setSymbol(startSiteScene.getSymbol());
				endSiteScene.setTitle(startSiteScene.getTitle());
				endSiteScene.setFavorite(startSiteScene.isFavorite());
				insertScene(endSiteScene);
			}
			sceneMap.put(startSiteScene.getId(), endSiteScene.getId());
		}
		// 3. Remap Switches to rooms
		List<Switch> relevantSwitches = ApplicationDataService.getInstance().getAvailableSwitches(gateway);
		for (Switch aSwitch : relevantSwitches) {
			// Switches without a room (id 0 or less) or with an unmapped room keep their room id.
			if (aSwitch.getRoomId() > 0 && roomMap.containsKey(aSwitch.getRoomId())) {
				aSwitch.setRoomId(roomMap.get(aSwitch.getRoomId()));
			}
		}
		// Writes all changed switches in one Cupboard call; the cached switch objects were changed
		// in place above.
		CupboardFactory.cupboard().withDatabase(getDb()).put(relevantSwitches);
		// 4. Remap actions to scenes
		List<Scene> startSiteScenes2 = getAvailableScenesForSite(startSite.getId());
		for (Scene startSiteScene : startSiteScenes2) {
			List<Action> actions = ApplicationDataService.getInstance().getActionsForScene(startSiteScene.getId());
			if (actions.size() > 0) {
				for (Action action : actions) {
					// Only actions whose target switch belongs to the moved gateway are reassigned
					// to the matching destination scene; other actions stay in the start site's
					// scene.
					if (action.getActionObject().getGatewayId() == gateway.getId()) {
						action.setSceneId(sceneMap.get(startSiteScene.getId()));
					}
				}
				CupboardFactory.cupboard().withDatabase(getDb()).put(actions);
			}
		}
		// 5. update siteid property of gateway
		gateway.setSiteId(destinationSiteId);
		updateGateway(gateway);
		// 6. At last clean up rooms
		// delete empty rooms
		deleteEmptyRooms(startSite);
		deleteEmptyScenes(startSite);
		deleteEmptyRooms(endSite);
		deleteEmptyScenes(endSite);
		// The start site is deleted once it has no visible gateways left.
		if (startSite != null && getAvailableGateways(startSite).size() == 0) {
			ApplicationDataService.getInstance().deleteSite(startSite);
		}
	}

	// Network

	public synchronized Network getNetworkById(long id) {
		for (Network item : allNetworks) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Collects the networks whose gateway id equals the gateway's id.
	 */
	public synchronized List<Network> getNetworksForGateway(Gateway gateway) {
		List<Network> networks = new ArrayList<Network>();
		for (Network network : allNetworks) {
			if (network.getGatewayId() == gateway.getId()) {
				networks.add(network);
			}
		}
		return networks;
	}

	public synchronized Network getNetworksForGatewayAndTitle(Gateway gateway, String title) {
		Network found = null;
		for (Network network : allNetworks) {
			// Returns the first network of the gateway with an exactly equal title, or null.
			if (network.getGatewayId() == gateway.getId() && network.getTitle().equals(title)) {
				found = network;
				break;
			}
		}
		return found;
	}

	public synchronized void insertNetwork(Network item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		allNetworks.add(item);
	}

	public synchronized int updateNetwork(Network item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		return 1;
	}

	/**
	 * Removes the row and the cache entry; the result is 1 only when Cupboard reports the delete.
	 */
	public synchronized int deleteNetwork(Network item) {
		int deleted = CupboardFactory.cupboard().withDatabase(getDb()).delete(item) ? 1 : 0;
		allNetworks.remove(item);
		return deleted;
	}

	// Room

	public synchronized Room getRoomById(long id) {
		for (Room item : allRooms) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public synchronized void insertRoom(Room item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		allRooms.add(item);
	}

	public synchronized int updateRoom(Room item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		return 1;
	}

	public synchronized int deleteRoom(Room item) {
		int deleted = CupboardFactory.cupboard().withDatabase(getDb()).delete(item) ? 1 : 0;
		allRooms.remove(item);
		return deleted;
	}

	/**
	 * Rooms without switches are deleted, except rooms with a protected title, which stay and get
	 * their title reset to the localized text of that key.
	 */
	public synchronized void deleteEmptyRooms(Site site) {
		List<Room> rooms = getEmptyRooms(site);
		for (Room room : rooms) {
			// reset names for emty protected rooms
			if (room.getProtectedTitle() != null) {
				room.setTitle(StringUtils.getStringResourceByName(room.getProtectedTitle(), context));
			} else {
				deleteRoom(room);
			}
		}
	}

	/**
	 * A room stays visible only if it holds a switch with a gateway whose active value is 1 and
	 * whose type is below 100; switches without a gateway and types 100 and above do not count.
	 * Only the in-memory flag changes.
	 */
	public void updateRoomVisibility(long siteId) {
		List<Room> rooms = getAvailableRooms(siteId);
		for (Room room : rooms) {
			List<Switch> mySwitches = getSwitchesPerRoom(room);
			boolean hideRoom = true;
			for (Switch mySwitch : mySwitches) {
				if (mySwitch.getGateway() != null && mySwitch.getGateway().getActive() == 1 && mySwitch.getType() < 100) {
					hideRoom = false;
					break;
				}
			}
			room.setHidden(hideRoom);
		}
	}

	// Action

	public synchronized Action getActionById(long id) {
		for (Action item : allActions) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public synchronized void insertAction(Action item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		allActions.add(item);
	}

	public synchronized int updateAction(Action item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		return 1;
	}

	public synchronized int deleteAction(Action item) {
		int deleted = CupboardFactory.cupboard().withDatabase(getDb()).delete(item) ? 1 : 0;
		allActions.remove(item);
		return deleted;
	}

	/**
	 * Returns a symbol name only in Zeptrion builds; other builds and a null action give null.
	 */
	public String getSymbolForAction(Action action) {
		if (action != null) {
			if (!CommonApplication.isZeptrion()) {
				return null;
			}
			int type = action.getActionObject().getType();
			// Types 5 and 6 are checked before the plain command 1 and 2 cases, so for them
			// commands 1 and 2 give the end-position symbols instead of the on and off ones.
			if (action.getCommand() == 1 && (type == 5 || type == 6)) {
				return "1616_Endlage_Oben";
			}
			if (action.getCommand() == 2 && (type == 5 || type == 6)) {
				return "1617_Endlage_Unten";
			}
			if (action.getCommand() == 1) {
				return "1492_Ein";
			}
			if (action.getCommand() == 2) {
				return "1493_Aus";
			}
			// Commands 11000 and 11002 share the off symbol and 11001 and 11003 the on symbol; any
			// command not listed gives null.
			if (action.getCommand() == 11000) {
				return "1493_Aus";
			}
			if (action.getCommand() == 11001) {
				return "1492_Ein";
			}
			if (action.getCommand() == 11002) {
				return "1493_Aus";
			}
			if (action.getCommand() == 11003) {
				return "1492_Ein";
			}
			if (action.getCommand() == 12001) {
				return "1440_Pfeil_Rechts";
			}
			if (action.getCommand() == 12000) {
				return "1674_Sondertaste";
			}
		}
		return null;
	}

	/**
	 * Commands 16 to 19 map to the labels S1 to S4; any other command or a null action gives null.
	 */
	public String getTitleForAction(Action action) {
		if (action != null) {
			if (action.getCommand() == 16) {
				return "S1";
			}
			if (action.getCommand() == 17) {
				return "S2";
			}
			if (action.getCommand() == 18) {
				return "S3";
			}
			if (action.getCommand() == 19) {
				return "S4";
			}
		}
		return null;
	}

	/**
	 * Builds the command choices for one switch type, off first, then on, then S1 to S4 where
	 * offered; an unknown type gives an empty list.
	 */
	public List<CommonMenuItem> actionCommandsForSwitchType(int switchType) {
		List<CommonMenuItem> commands = new ArrayList<CommonMenuItem>();
		if (switchType == 3) {
			CommonMenuItem off = new CommonMenuItem();
			off.setTitle("STR_OFF");
			off.setCommand(2);
			commands.add(off);
			CommonMenuItem on = new CommonMenuItem();
			on.setTitle("STR_ON");
			on.setCommand(1);
			commands.add(on);
			CommonMenuItem s1 = new CommonMenuItem();
			s1.setTitle("S1");
			s1.setCommand(16);
			commands.add(s1);
			CommonMenuItem s2 = new CommonMenuItem();
			s2.setTitle("S2");
			s2.setCommand(17);
			commands.add(s2);
			CommonMenuItem s3 = new CommonMenuItem();
			s3.setTitle("S3");
			s3.setCommand(18);
			commands.add(s3);
			CommonMenuItem s4 = new CommonMenuItem();
			s4.setTitle("S4");
			s4.setCommand(19);
			commands.add(s4);
		} else if (switchType == 1) {
			CommonMenuItem off = new CommonMenuItem();
			off.setTitle("STR_OFF");
			off.setCommand(2);
			commands.add(off);
			CommonMenuItem on = new CommonMenuItem();
			on.setTitle("STR_ON");
			on.setCommand(1);
			commands.add(on);
		} else if (switchType == 5 || switchType == 6) {
			// Types 5 and 6 reuse command 2 for the STR_DOWN entry and command 1 for STR_UP,
			// followed by S1 to S4.
			CommonMenuItem off = new CommonMenuItem();
			off.setTitle("STR_DOWN");
			off.setCommand(2);
			commands.add(off);
			CommonMenuItem on = new CommonMenuItem();
			on.setTitle("STR_UP");
			on.setCommand(1);
			commands.add(on);
			CommonMenuItem s1 = new CommonMenuItem();
			s1.setTitle("S1");
			s1.setCommand(16);
			commands.add(s1);
			CommonMenuItem s2 = new CommonMenuItem();
			s2.setTitle("S2");
			s2.setCommand(17);
			commands.add(s2);
			CommonMenuItem s3 = new CommonMenuItem();
			s3.setTitle("S3");
			s3.setCommand(18);
			commands.add(s3);
			CommonMenuItem s4 = new CommonMenuItem();
			s4.setTitle("S4");
			s4.setCommand(19);
			commands.add(s4);
		} else if (switchType == 100) {
			CommonMenuItem off = new CommonMenuItem();
			off.setTitle("STR_OFF");
			off.setCommand(11000);
			commands.add(off);
			CommonMenuItem on = new CommonMenuItem();
			on.setTitle("STR_ON");
			on.setCommand(11001);

			commands.add(on);
		} else if (switchType == 110) {
			CommonMenuItem off = new CommonMenuItem();
			off.setTitle("STR_OFF");
			off.setCommand(11002);
			commands.add(off);
			CommonMenuItem on = new CommonMenuItem();
			on.setTitle("STR_ON");
			on.setCommand(11003);
			commands.add(on);
		} else if (switchType == 120) {
			CommonMenuItem off = new CommonMenuItem();
			off.setTitle("STR_OFF");
			off.setCommand(12000);
			commands.add(off);
			CommonMenuItem on = new CommonMenuItem();
			on.setTitle("STR_ON");
			on.setCommand(12001);
			commands.add(on);
		}
		return commands;
	}

	// Switch

	public synchronized Switch getSwitchById(long id) {
		Switch switchItem = null;
		for (Switch item : allSwitches) {
			if (item.getId() == id) {
				switchItem = item;
				break;
			}
		}
		return switchItem;
	}

	public synchronized void insertSwitch(Switch item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		allSwitches.add(item);
	}

	public synchronized int updateSwitch(Switch item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		return 1;
	}

	/**
	 * The switch's actions are deleted first so no action keeps a dangling switch id.
	 */
	public synchronized int deleteSwitch(Switch item) {
		List<Action> actions = getActionsForSwitch(item.getId());
		for (Action action : actions) {
			deleteAction(action);
		}
		int deleted = CupboardFactory.cupboard().withDatabase(getDb()).delete(item) ? 1 : 0;
		allSwitches.remove(item);
		return deleted;
	}

	public synchronized Switch getSwitchByGatewayAndAddress(Gateway gateway, String address) {
		Switch found = null;
		for (Switch item : allSwitches) {
			// No break in this loop, so when several switches of the gateway share the address the
			// last one in the list is returned.
			if (item.getGatewayId() == gateway.getId() && item.getAddress().equals(address)) {
				found = item;
			}
		}
		return found;
	}

	// Scheduler

	public synchronized Scheduler getSchedulerById(long id) {
		for (Scheduler item : allSchedulers) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public synchronized void insertScheduler(Scheduler item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		allSchedulers.add(item);
	}

	public synchronized int updateScheduler(Scheduler item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		return 1;
	}

	/**
	 * Deletes the scheduler's events (which may delete their scenes) and its scheduler actions
	 * before the scheduler row.
	 */
	public synchronized int deleteScheduler(Scheduler item) {
		List<SchedulerEvent> events = item.getEvents();
		for (SchedulerEvent event : events) {
			deleteSchedulerEvent(event);
		}
		List<SchedulerAction> actions = item.getActions();
		for (SchedulerAction action : actions) {
			deleteSchedulerAction(action);
		}
		int deleted = CupboardFactory.cupboard().withDatabase(getDb()).delete(item) ? 1 : 0;
		allSchedulers.remove(item);
		return deleted;
	}

	public synchronized Scheduler getSchedulerBySiteAndKey(long siteId, String key) {
		for (Scheduler item : allSchedulers) {
			// Matches on both site id and an exactly equal key; the first match is returned.
			if (item.getSiteId() == siteId && item.getKey().equals(key)) {
				return item;
			}
		}
		return null;
	}

	public List<Scheduler> getAvailableSchedulers() {
		return allSchedulers;
	}

	public List<Scheduler> getAvailableSchedulers(long siteId) {
		List<Scheduler> schedulers = new ArrayList<Scheduler>();
		for (Scheduler item : allSchedulers) {
			if (item.getSiteId() == siteId) {
				schedulers.add(item);
			}
		}
		return schedulers;
	}

	/**
	 * Runs in two passes: scheduler actions that are inactive or point to a missing switch are
	 * removed, then each visible scheduler is checked against its events and actions.
	 */
	public void normalizeSchedulerData() {
		// delete invalid actions first
		List<SchedulerAction> schedulerActions = new ArrayList<SchedulerAction>(ApplicationDataService.getInstance()
				.getAvailableSchedulerActions());
		for (SchedulerAction schedulerAction : schedulerActions) {
			boolean isValid = true;
			if (!schedulerAction.isActive()) {
				isValid = false;
			} else {
				if (getSwitchById(schedulerAction.getActionObjectId()) == null) {
					isValid = false;
				}
			}
			if (!isValid) {
				ApplicationDataService.getInstance().deleteSchedulerAction(schedulerAction);
			}
		}
		// check all schedulers for consistency
		List<Scheduler> schedulers = new ArrayList<Scheduler>(allSchedulers);
		for (Scheduler scheduler : schedulers) {
			if (scheduler.isHidden()) {
				continue;
			}
			List<SchedulerEvent> usedEvents = ApplicationDataService.getInstance().getUsedSchedulerEvents(scheduler);
			// A scheduler with no events whose command is above 0 is deleted; otherwise only its
			// events with command 0 are deleted.
			if (usedEvents.size() == 0) {
				ApplicationDataService.getInstance().deleteScheduler(scheduler);
			} else {
				List<SchedulerEvent> unusedEvents = ApplicationDataService.getInstance().getUnusedSchedulerEvents(scheduler);
				for (SchedulerEvent unusedEvent : unusedEvents) {
					ApplicationDataService.getInstance().deleteSchedulerEvent(unusedEvent);
				}
			}
			// A scheduler left without actions after the first pass is deleted as well.
			List<SchedulerAction> actions = scheduler.getActions();
			if (actions.size() == 0) {
				ApplicationDataService.getInstance().deleteScheduler(scheduler);
			}
		}
	}

	// SchedulerAction

	public synchronized SchedulerAction getSchedulerActionById(long id) {
		for (SchedulerAction item : allSchedulerActions) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public synchronized void insertSchedulerAction(SchedulerAction item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		allSchedulerActions.add(item);
	}

	public synchronized int updateSchedulerAction(SchedulerAction item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		return 1;
	}

	public synchronized int deleteSchedulerAction(SchedulerAction item) {
		int deleted = CupboardFactory.cupboard().withDatabase(getDb()).delete(item) ? 1 : 0;
		allSchedulerActions.remove(item);
		return deleted;
	}

	public synchronized SchedulerAction schedulerActionForSchedulerAndActionObject(long schedulerId, long actionObjectId) {
		for (SchedulerAction item : allSchedulerActions) {
			// Returns the first scheduler action linking this scheduler id to this switch id, or
			// null.
			if (item.getSchedulerId() == schedulerId && item.getActionObjectId() == actionObjectId) {
				return item;
			}
		}
		return null;
	}

	public List<SchedulerAction> getAvailableSchedulerActions() {
		return allSchedulerActions;
	}

	/**
	 * A null scheduler or a null switch means no filter on that field; with both null every
	 * scheduler action is returned.
	 */
	public List<SchedulerAction> getAvailableSchedulerActions(Scheduler scheduler, Switch mySwitch) {
		List<SchedulerAction> schedulerActions = new ArrayList<SchedulerAction>();
		for (SchedulerAction item : allSchedulerActions) {
			if (scheduler != null && item.getSchedulerId() != scheduler.getId()) {
				continue;
			}
			if (mySwitch != null && item.getActionObjectId() != mySwitch.getId()) {
				continue;
			}
			schedulerActions.add(item);
		}
		return schedulerActions;
	}

	// SchedulerEvent

	public synchronized SchedulerEvent getSchedulerEventById(long id) {
		for (SchedulerEvent item : allSchedulerEvents) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public synchronized void insertSchedulerEvent(SchedulerEvent item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		allSchedulerEvents.add(item);
	}

	public synchronized int updateSchedulerEvent(SchedulerEvent item) {
		CupboardFactory.cupboard().withDatabase(getDb()).put(item);
		return 1;
	}

	public synchronized int deleteSchedulerEvent(SchedulerEvent item) {
		// An event that owns a scene (scene id above 0) takes that scene and its actions along
		// when deleted.
		if (item.getSceneId() > 0) {
			Scene scene = getSceneById(item.getSceneId());
			deleteScene(scene);
		}
		int deleted = CupboardFactory.cupboard().withDatabase(getDb()).delete(item) ? 1 : 0;
		allSchedulerEvents.remove(item);
		return deleted;
	}

	public List<SchedulerEvent> getAvailableSchedulerEvents() {
		return allSchedulerEvents;
	}

	public List<SchedulerEvent> getSchedulerEvents(Scheduler scheduler) {
		List<SchedulerEvent> schedulerEvents = new ArrayList<SchedulerEvent>();
		for (SchedulerEvent item : allSchedulerEvents) {
			if (item.getSchedulerId() == scheduler.getId()) {
				schedulerEvents.add(item);
			}
		}
		return schedulerEvents;
	}

	public List<SchedulerEvent> getUsedSchedulerEvents(Scheduler scheduler) {
		List<SchedulerEvent> schedulerEvents = new ArrayList<SchedulerEvent>();
		for (SchedulerEvent item : allSchedulerEvents) {
			// Used events are those with a command above 0; getUnusedSchedulerEvents takes command
			// 0, so events with a negative command fall in neither list.
			if (item.getSchedulerId() == scheduler.getId() && item.getCommand() > 0) {
				schedulerEvents.add(item);
			}
		}
		return schedulerEvents;
	}

	public List<SchedulerEvent> getUnusedSchedulerEvents(Scheduler scheduler) {
		List<SchedulerEvent> schedulerEvents = new ArrayList<SchedulerEvent>();
		for (SchedulerEvent item : allSchedulerEvents) {
			if (item.getSchedulerId() == scheduler.getId() && item.getCommand() == 0) {
				schedulerEvents.add(item);
			}
		}
		return schedulerEvents;
	}

	/**
	 * Adds all events of each scheduler that has an action on the object; the events are added
	 * once per matching action, so a scheduler with two such actions contributes its events twice.
	 */
	public List<SchedulerEvent> getSchedulerEventsForSwitch(long objectId) {
		List<SchedulerEvent> schedulerEvents = new ArrayList<SchedulerEvent>();
		for (Scheduler scheduler : allSchedulers) {
			List<SchedulerAction> actions = scheduler.getActions();
			for (SchedulerAction action : actions) {
				if (action.getActionObjectId() == objectId) {
					schedulerEvents.addAll(scheduler.getEvents());
				}
			}
		}
		return schedulerEvents;
	}

	/**
	 * Collects the distinct switches of the scheduler's active actions, sorts them by the switch's
	 * natural order and joins their localized titles with ", "; a scheduler without such switches
	 * gives an empty string.
	 */
	public synchronized String stringWithActionObjectsForScheduler(Scheduler scheduler) {
		Set<Switch> objectsSet = new HashSet<Switch>();
		List<SchedulerAction> actions = getAvailableSchedulerActions(scheduler, null);
		for (SchedulerAction action : actions) {
			if (action.isActive()) {
				Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId());
				if (mySwitch != null) {
					objectsSet.add(mySwitch);
				}
			}
		}
		StringBuilder result = new StringBuilder();
		boolean isFirst = true;
		List<Switch> objectsSorted = new ArrayList<Switch>(objectsSet);
		Collections.sort(objectsSorted);
		for (Switch mySwitch : objectsSorted) {
			if (!isFirst) {
				result.append(", ");
			}
			result.append(StringUtils.getStringResourceByName(mySwitch.getTitle(), context));
			isFirst = false;
		}
		return result.toString();
	}

	/**
	 * Picks the lowest free job number from 1 up for the site; with n events there are n + 1
	 * candidates from 1 to n + 1 and at most n can be taken, so one is always free. Example: jobs
	 * 1, 2 and 4 used among 5 events gives 3.
	 */
	public synchronized int generateJobIdForSchedulerEventInSite(long siteId) {
		int jobId = 0;
		int maxJobId = allSchedulerEvents.size() + 2;
		boolean jobIdsUsed[] = new boolean[maxJobId];
		// check jobIds of used SchedulerEvents for this site
		for (int i = 0; i < allSchedulerEvents.size(); i++) {
			SchedulerEvent schedulerEvent = allSchedulerEvents.get(i);
			Scheduler scheduler = getSchedulerById(schedulerEvent.getSchedulerId());
			if (scheduler != null) {
				if (scheduler.getSiteId() == siteId) {
					int eventJobId = schedulerEvent.getJob();
					int eventCommand = schedulerEvent.getCommand();
					// Only events with a command above 0 reserve their job number; job numbers at
					// or above the array size are ignored.
					if (eventJobId < maxJobId && eventCommand > 0) {
						jobIdsUsed[eventJobId] = true;
					}
				}
			}
		}
		// find first unused jobId
		for (int i = 1; i < maxJobId; i++) {
			if (jobIdsUsed[i] == false) {
				jobId = i;
				break;
			}
		}
		// return jobId
		return jobId;
	}

	/**
	 * off, on, up, down, S1, S2, S3, S4
	 */
	public String[] schedulerCommands() {
		// The fixed order off, on, up, down, S1 to S4 gives indices 0 to 7, which the default
		// mapping below turns into commands 1 to 8.
		return new String[] { context.getString(R.string.str_off), context.getString(R.string.str_on), context.getString(R.string.str_up),
				context.getString(R.string.str_down), "S1", "S2", "S3", "S4" };
	}

	/**
	 * DimLights = off, on, S1, S2, S3, S4<br>
	 * Lights = off, on<br>
	 * Blinds || Shutters = up, down, S1, S2, S3, S4<br>
	 * others = all {@link #schedulerCommands()}
	 */
	public String[] schedulerCommandsForGroup(String group) {
		// A null or unknown group falls back to the full list of eight commands.
		if (group != null && group.equals("DimLights")) {
			return new String[] { context.getString(R.string.str_off), context.getString(R.string.str_on), "S1", "S2", "S3", "S4" };
		} else if (group != null && group.equals("Lights")) {
			return new String[] { context.getString(R.string.str_off), context.getString(R.string.str_on) };
		} else if (group != null && (group.equals("Blinds") || group.equals("Shutters"))) {
			return new String[] { context.getString(R.string.str_up), context.getString(R.string.str_down), "S1", "S2", "S3", "S4" };
		}
		return ApplicationDataService.getInstance().schedulerCommands();
	}

	/**
	 * Inverse function of {@link #schedulerCommandForIndexInGroup(String, int)}.
	 */
	public int schedulerIndexForCommandInGroup(String group, int command) {
		// Maps a command to its position in schedulerCommandsForGroup. Lights and other groups use
		// command - 1; Blinds and Shutters use command - 3, so 3 (up) gives 0; DimLights uses
		// command - 1 for 1 and 2 and command - 3 above that, so 5 (S1) gives 2.
		int index = 0;
		if (group != null && group.equals("Lights")) {
			index = command - 1;
		} else if (group != null && group.equals("DimLights")) {
			if (command > 2) {
				index = command - 3;
			} else {
				index = command - 1;
			}
		} else if (group != null && (group.equals("Blinds") || group.equals("Shutters"))) {
			index = command - 3;
		} else {
			index = command - 1;
		}
		return index;
	}

	/**
	 * Inverse function of {@link #schedulerIndexForCommandInGroup(String, int)}.
	 */
	public int schedulerCommandForIndexInGroup(String group, int index) {
		// Reverse mapping: DimLights index 0 or 1 gives command 1 or 2 and index 2 to 5 gives 5 to
		// 8; Blinds and Shutters index 0 gives 3; Lights and others use index + 1.
		int command = 0;
		if (group != null && group.equals("Lights")) {
			command = index + 1;
		} else if (group != null && group.equals("DimLights")) {
			if (index > 1) {
				command = index + 3;
			} else {
				command = index + 1;
			}
		} else if (group != null && (group.equals("Blinds") || group.equals("Shutters"))) {
			command = index + 3;
		} else {
			command = index + 1;
		}
		return command;
	}

	/**
	 * Find out what group will be used for providing the choice of commands per group for a given scheduler,
	 * by counting the groups of its action objects.
	 */
	public void updateSchedulerGroup(Scheduler scheduler) {
		// Counts each action switch's group; in Zeptrion builds type 3 switches count as
		// DimLights, and switches without a group are not counted.
		Map<String, Integer> groups = new HashMap<String, Integer>();
		List<SchedulerAction> actions = scheduler.getActions();
		for (SchedulerAction action : actions) {
			Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId());
			if (mySwitch != null) {
				String group = mySwitch.getGroup();
				if (CommonApplication.isZeptrion() && mySwitch.getType() == 3) {
					group = "DimLights";
				}
				if (group != null) {
					int count = 1;
					if (groups.containsKey(group)) {
						count = 1 + groups.get(group);
					}
					groups.put(group, count);
				}
			}
		}
		// look for winner group
		int blindCount = 0;
		if (groups.containsKey("Blinds")) {
			blindCount = groups.get("Blinds");
		}
		int shutterCount = 0;
		if (groups.containsKey("Shutters")) {
			shutterCount = groups.get("Shutters");
		}
		int lightCount = 0;
		if (groups.containsKey("Lights")) {
			lightCount = groups.get("Lights");
		}
		int dimmedLightCount = 0;
		if (groups.containsKey("DimLights")) {
			dimmedLightCount = groups.get("DimLights");
		}
		// Blinds win only with more than Shutters and more than all lights together; Shutters need
		// more than all lights; then Lights, then DimLights. Example: Blinds 3, Shutters 1, Lights
		// 1 gives Blinds; only Others counted leaves the group unchanged, and the scheduler is
		// written in every case.
		if (blindCount > shutterCount && blindCount > (lightCount + dimmedLightCount)) {
			scheduler.setGroup("Blinds");
		} else if (shutterCount > (lightCount + dimmedLightCount)) {
			scheduler.setGroup("Shutters");
		} else if (lightCount > 0) {
			scheduler.setGroup("Lights");
		} else if (dimmedLightCount > 0) {
			scheduler.setGroup("DimLights");
		}
		ApplicationDataService.getInstance().updateScheduler(scheduler);
	}

	/** Finders **/

	// Sites
	public List<Site> getAllSites() {
		return allSites;
	}

	/**
	 * Returns the cached list itself, not a copy, so sorting or changing it changes the cache.
	 */
	public List<Site> getAvailableSites() {
		return allSites;
	}

	public List<Site> getRealSites() {
		List<Site> sites = new ArrayList<Site>();
		for (Site site : allSites) {
			if (!site.isDemoSite()) {
				sites.add(site);
			}
		}
		return sites;
	}

	public List<Site> getDemoSites() {
		List<Site> sites = new ArrayList<Site>();
		for (Site site : allSites) {
			if (site.isDemoSite()) {
				sites.add(site);
			}
		}
		return sites;
	}

	/**
	 * A site counts as empty when it has no visible gateway; hidden gateways are ignored.
	 */
	public List<Site> getEmptySites() {
		List<Site> sites = new ArrayList<Site>();
		for (Site site : getAvailableSites()) {
			if (getAvailableGateways(site).size() == 0) {
				sites.add(site);
			}
		}
		return sites;
	}

	/**
	 * Returns the first non-demo site whose ssids contain the Wi-Fi name; the context parameter is
	 * not used.
	 */
	public Site getSiteByWifiName(String wifiName, Context context) {
		for (Site site : getAvailableSites()) {
			if (site.containsSsid(wifiName)) {
				if (!site.isDemoSite()) {
					return site;
				}
			}
		}
		return null;
	}

	// Gateways

	public List<Gateway> getAllGateways() {
		// Returns the cached list itself, hidden gateways included.
		return allGateways;
	}

	public List<Gateway> getAllGateways(Site site) {
		List<Gateway> newGateways = new ArrayList<Gateway>();
		for (Gateway gateway : allGateways) {
			if (gateway.getSiteId() == site.getId()) {
				newGateways.add(gateway);
			}
		}
		return newGateways;
	}

	/**
	 * Visible means not hidden; getActiveGateways also requires an active value of 1.
	 */
	public List<Gateway> getAvailableGateways(Site site) {
		List<Gateway> newGateways = new ArrayList<Gateway>();
		for (Gateway gateway : allGateways) {
			if (gateway.getSiteId() == site.getId() && !gateway.isHidden()) {
				newGateways.add(gateway);
			}
		}
		return newGateways;
	}

	public List<Gateway> getActiveGateways(Site site) {
		List<Gateway> newGateways = new ArrayList<Gateway>();
		for (Gateway gateway : allGateways) {
			if (gateway.getSiteId() == site.getId() && gateway.getActive() == 1 && !gateway.isHidden()) {
				newGateways.add(gateway);
			}
		}
		return newGateways;
	}

	public List<Gateway> getAvailableGateways() {
		List<Gateway> result = new ArrayList<Gateway>();
		for (Gateway gateway : allGateways) {
			if (!gateway.isHidden()) {
				result.add(gateway);
			}
		}
		return result;
	}

	/**
	 * Gateways of family 100 in the site, hidden or not.
	 */
	public List<Gateway> getSonosGateways(long siteId) {
		List<Gateway> sonosGateways = new ArrayList<Gateway>();
		for (Gateway gateway : allGateways) {
			if (gateway.getFamily() == 100 && gateway.getSiteId() == siteId) {
				sonosGateways.add(gateway);
			}
		}
		return sonosGateways;
	}

	// Networks

	public List<Network> getAvailableNetworks() {
		return allNetworks;
	}

	// Scenes

	public List<Scene> getAllScenes() {
		return allScenes;
	}

	public List<Scene> getAvailableScenes() {
		List<Scene> result = new ArrayList<Scene>();
		for (Scene scene : allScenes) {
			// Scenes with site id 0 belong to no site and are left out.
			if (scene.getSiteId() != 0L) {
				result.add(scene);
			}
		}
		return result;
	}

	public List<Scene> getAvailableScenesForSite(long siteId) {
		List<Scene> scenes = new ArrayList<Scene>();
		for (Scene scene : allScenes) {
			if (scene.getSiteId() == siteId) {
				scenes.add(scene);
			}
		}
		return scenes;
	}

	public List<Scene> getVisibleScenesForSite(long siteId) {
		List<Scene> scenes = new ArrayList<Scene>();
		for (Scene scene : allScenes) {
			if (scene.getSiteId() == siteId && !scene.isHidden()) {
				scenes.add(scene);
			}
		}
		return scenes;
	}

	public List<Scene> getVisibleFavoriteScenesForSite(long siteId) {
		List<Scene> scenes = new ArrayList<Scene>();
		for (Scene scene : allScenes) {
			if (scene.getSiteId() == siteId && scene.isFavorite() && !scene.isHidden()) {
				scenes.add(scene);
			}
		}
		return scenes;
	}

	// Rooms

	public List<Room> getAvailableRooms() {
		return allRooms;
	}

	public List<Room> getAvailableRooms(long siteId) {
		List<Room> newRooms = new ArrayList<Room>();
		for (Room room : allRooms) {
			if (room.getSiteId() == siteId) {
				newRooms.add(room);
			}
		}
		return newRooms;
	}

	public List<Room> getAccessibleRooms(Site site) {
		// A null site maps to site id 0, so only rooms without a site would match.
		long siteId = site == null ? 0 : site.getId();
		List<Room> newRooms = new ArrayList<Room>();
		for (Room room : allRooms) {
			if (room.getSiteId() == siteId && room.getAccessible() != 0) {
				newRooms.add(room);
			}
		}
		return newRooms;
	}

	public List<Room> getVisibleRooms(Site site) {
		long siteId = site == null ? 0 : site.getId();
		List<Room> newRooms = new ArrayList<Room>();
		for (Room room : allRooms) {
			if (room.getSiteId() == siteId && room.getAccessible() != 0 && !room.isHidden()) {
				newRooms.add(room);
			}
		}
		return newRooms;
	}

	/**
	 * A null site gives an empty list; otherwise rooms of the site with no switch assigned.
	 */
	public List<Room> getEmptyRooms(Site site) {
		List<Room> rooms = new ArrayList<Room>();
		if (site != null) {
			List<Room> availableRooms = getAvailableRooms(site.getId());
			for (Room room : availableRooms) {
				int switchCount = getSwitchCountPerRoom(room.getId());
				if (switchCount == 0) {
					rooms.add(room);
				}
			}
		}
		return rooms;
	}

	public Room getRoomWithTitle(String title, Site site) {
		for (Room room : allRooms) {
			if (room.getSiteId() == site.getId()) {
				// A room matches by title or by protected title; the first room of the site that
				// matches in either way is returned.
				if (room.getTitle().equals(title)) {
					return room;
				} else if (room.getProtectedTitle() != null && room.getProtectedTitle().equals(title)) {
					return room;
				}
			}
		}
		return null;
	}

	public int getMaxOrderForRooms(Site site) {
		// Returns -1 when there are no rooms; orders from Integer.MAX_VALUE - 10 up are skipped,
		// so the hidden special rooms never count. Example: orders 0, 3 and Integer.MAX_VALUE - 2
		// give 3.
		int max = -1;
		if (site != null) {
			List<Room> availableRooms = getAvailableRooms(site.getId());
			for (Room room : availableRooms) {
				if (room.getOrder() < Integer.MAX_VALUE - 10) {
					max = Math.max(max, room.getOrder());
				}
			}
		}
		return max;
	}

	// Switches
	public synchronized List<Switch> getAvailableSwitches() {
		return allSwitches;
	}

	// returns all switches of active gateways in a site
	public synchronized List<Switch> getAvailableSwitches(Site site) {
		List<Switch> switches = new ArrayList<Switch>();
		for (Gateway gateway : getActiveGateways(site)) {
			for (Switch item : allSwitches) {
				// A switch without a room is included; a switch in a room needs accessible above
				// 0.
				if (item.getGatewayId() == gateway.getId() && (item.getRoom() == null || item.getRoom().getAccessible() > 0)) {
					switches.add(item);
				}
			}
		}
		return switches;
	}

	public synchronized List<Switch> getAvailableSwitches(Gateway gateway) {
		List<Switch> newSwitches = new ArrayList<Switch>();
		for (Switch item : allSwitches) {
			if (item.getGatewayId() == gateway.getId()) {
				newSwitches.add(item);
			}
		}
		return newSwitches;
	}

	public synchronized List<Switch> getSwitchesPerRoom(Room room) {
		List<Switch> switchesInRoom = new ArrayList<Switch>();
		for (Switch mySwitch : allSwitches) {
			if (mySwitch.getRoomId() == room.getId()) {
				switchesInRoom.add(mySwitch);
			}
		}
		return switchesInRoom;
	}

	/**
	 * Counts switches by room id alone, whatever their gateway or site.
	 */
	public synchronized int getSwitchCountPerRoom(long roomId) {
		int switchCount = 0;
		for (Switch mySwitch : allSwitches) {
			if (mySwitch.getRoomId() == roomId) {
				switchCount++;
			}
		}
		return switchCount;
	}

	/**
	 * Switches of the site's family 100 gateways, in gateway order.
	 */
	public synchronized List<Switch> getSonosSwitches(Site site) {
		List<Switch> availableSwitches = new ArrayList<Switch>();
		for (Gateway sonosGateway : getSonosGateways(site.getId())) {
			for (Switch item : allSwitches) {
				if (item.getGatewayId() == sonosGateway.getId()) {
					availableSwitches.add(item);
				}
			}
		}
		return availableSwitches;
	}

	// Actions
	public List<Action> getAvailableActions() {
		return allActions;
	}

	public List<Action> getActionsForScene(long sceneId) {
		List<Action> actions = new ArrayList<Action>();
		for (Action item : allActions) {
			if (item.getSceneId() == sceneId) {
				actions.add(item);
			}
		}
		return actions;
	}

	/**
	 * Counts without building a list; getEmptyScenes relies on a result of 0.
	 */
	public int getActionCountPerScene(long sceneId) {
		int count = 0;
		for (Action action : allActions) {
			if (action.getSceneId() == sceneId) {
				count++;
			}
		}
		return count;
	}

	public List<Action> getActionsForSwitch(long switchId) {
		List<Action> actions = new ArrayList<Action>();
		for (Action action : allActions) {
			if (action.getActionObjectId() == switchId) {
				actions.add(action);
			}
		}
		return actions;
	}

	/** Application Data accessor methods for provisioning data */

	public CategoriesService getCategoriesKnxService() {
		return this.applicationDataServiceJsonHelper.getCategoriesKnxService();
	}

	public DefaultScenesService getDefaultScenesKnxService() {
		return this.applicationDataServiceJsonHelper.getDefaultScenesKnxService();
	}

	public DemoSitesService getDemoSitesKnxService() {
		return this.applicationDataServiceJsonHelper.getDemoSitesKnxService();
	}

	public FunctionsMenuService getFunctionsMenuKnxService() {
		return this.applicationDataServiceJsonHelper.getFunctionsMenuKnxService();
	}

	public MainMenuService getMainMenuService() {
		return this.applicationDataServiceJsonHelper.getMainMenuService();
	}

	public SettingsMenuService getSettingsMenuKnxService() {
		return this.applicationDataServiceJsonHelper.getSettingsMenuKnxService();
	}

	public SymbolsService getSymbolsService() {
		return this.applicationDataServiceJsonHelper.getSymbolsService();
	}

	public ViewControlIdentifiersService getViewControlIdentifiersService() {
		return this.applicationDataServiceJsonHelper.getViewControlIdentifiersService();
	}

	public SwitchTypes getSwitchTypesKnx() {
		return this.switchTypesKnx;
	}

	/**
	 * Items carry the key "title" instead of a title text, plus the site id, order and a fixed
	 * symbol; demo sites are left out and the rest sorted by the site's natural order.
	 */
	public List<CommonMenuItem> getSitesForSiteConfigurationMenu() {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		List<Site> sites = getRealSites();
		Collections.sort(sites);
		for (Site site : sites) {
			CommonMenuItem item = new CommonMenuItem();
			item.setItemId(site.getId());
			item.setKey("title");
			item.setEntity(Entity.SITE.getValue());
			item.setOrder(site.getOrder());
			item.setSymbol("1488_Abwesend");
			menuItems.add(item);
		}
		return menuItems;
	}

	public List<CommonMenuItem> getRoomsForMenu() {
		// Room visibility is recomputed first so the filter below sees current hidden flags.
		updateRoomVisibility(getActiveSiteId());
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		List<Room> rooms = getVisibleRooms(getActiveSite());
		Collections.sort(rooms);
		for (Room room : rooms) {
			CommonMenuItem item = new CommonMenuItem();
			item.setItemId(room.getId());
			// Rooms with an empty title are left out of the menu.
			if (room.getTitle().length() > 0) {
				item.setTitle(room.getTitle());
				item.setEntity(Entity.ROOM.getValue());
				item.setOrder(room.getOrder());
				item.setSymbol(room.getSymbol());
				menuItems.add(item);
			}
		}
		return menuItems;
	}

	public List<CommonMenuItem> getRoomsForConfigurationForMenu(long switchId) {
		updateRoomVisibility(getActiveSiteId());
		Switch mySwitch = getSwitchById(switchId);
		// The switch's current room is marked selected in the list.
		long roomId = mySwitch.getRoomId();
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		List<Room> rooms = getAvailableRooms(getActiveSite().getId());
		// Sorted alphabetically by title here rather than by the rooms' natural order.
		Collections.sort(rooms, new Comparator<Room>() {
			@Override
			public int compare(Room lhs, Room rhs) {
				return lhs.getTitle().compareTo(rhs.getTitle());
			}
		});
		for (Room room : rooms) {
			boolean skipRoom = false;
			// The schedulers and multiroom rooms cannot be chosen as a switch's room.
			if (room.getProtectedTitle() != null
					&& (room.getProtectedTitle().equals("STR_SCHEDULERS") || room.getProtectedTitle().equals(
							"STR_MULTIROOM_MUSIC"))) {
				skipRoom = true;
			}

			if (!skipRoom) {
				CommonMenuItem item = new CommonMenuItem();
				item.setItemId(room.getId());
				item.setSelected(room.getId() == roomId);
				if (room.getTitle().length() > 0) {
					item.setTitle(room.getTitle());
				} else {
					item.setTitle(StringUtils.getStringResourceByName("STR_NO_ROOM", context));
				}
				item.setEntity(Entity.ROOM.getValue());
				item.setOrder(room.getOrder());
				item.setSymbol(room.getSymbol());
				menuItems.add(item);
			}
		}
		return menuItems;
	}

	public List<CommonMenuItem> getSwitchesForRoomMenu(long roomId) {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		List<Switch> switches = getAvailableSwitches(getActiveSite());
		Collections.sort(switches);
		for (Switch mySwitch : switches) {
			// ignore hidden switches
			if (mySwitch.getRoomId() == roomId && mySwitch.getType() != -1) {
				CommonMenuItem item = getPopulatedFunctionItem(mySwitch);
				menuItems.add(item);
			}
		}

		return menuItems;
	}

	/**
	 * A null site gives an empty list; switches of type -1 are listed only when showHidden is
	 * true.
	 */
	public List<CommonMenuItem> getAllSwitchesForMenu(Site site, boolean showHidden) {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		if (site != null) {
			List<Switch> switches = getAvailableSwitches(site);
			Collections.sort(switches);
			for (Switch mySwitch : switches) {
				if (mySwitch.getType() == -1 && !showHidden) {
					continue;
				}
				CommonMenuItem item = getPopulatedFunctionItem(mySwitch);
				menuItems.add(item);
			}
		}
		return menuItems;
	}

	public List<CommonMenuItem> getAllSwitchesPerGatewayForMenu(long gatewayId, boolean showHidden) {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		Gateway gateway = getGatewayById(gatewayId);
		List<Switch> switches = getAvailableSwitches(gateway);
		Collections.sort(switches);
		for (Switch mySwitch : switches) {
			if (mySwitch.getType() == -1 && !showHidden) {
				continue;
			}
			CommonMenuItem item = getPopulatedFunctionItem(mySwitch);
			menuItems.add(item);
		}

		return menuItems;
	}

	public List<CommonMenuItem> getFunctionsForSite(Site site) {
		System.nanoTime();
		List<Switch> switches = getAvailableSwitches(site);
		// look for functions having consumers, matching the switch groups
		List<CommonMenuItem> functions = new ArrayList<CommonMenuItem>();
		// Takes the items of the first FunctionsMenu from the provisioning service and keeps each
		// one whose value equals the group of some non-hidden switch of the site.
		List<FunctionsMenuItem> menuItems = ((FunctionsMenu) getFunctionsMenuKnxService().getItems().get(0)).getItems();
		for (FunctionsMenuItem menuItem : menuItems) {
			boolean switchFound = false;
			for (Switch mySwitch : switches) {
				if (mySwitch.getType() != -1 && mySwitch.getGroup() != null && mySwitch.getGroup().equals(menuItem.getValue())) {
					switchFound = true;
					break;
				}
			}
			// add only if a switch was found
			if (switchFound) {
				functions.add(menuItem);
			}
		}
		return functions;
	}

	/**
	 * Visible gateways of the site, sorted, each with its reachable state as enabled flag,
	 * followed by one disabled footer item with the count.
	 */
	public List<CommonMenuItem> getGatewaysForSiteConfigurationMenu(Site site) {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		List<Gateway> gateways = getAvailableGateways(site);
		Collections.sort(gateways);
		for (Gateway gateway : gateways) {
			CommonMenuItem item = new CommonMenuItem();
			item.setItemId(gateway.getId());
			item.setTitle(gateway.getTitle());
			item.setSubtitle(gateway.getSubtitle());
			item.setEntity(Entity.GATEWAY.getValue());
			item.setOrder(gateway.getOrder());
			item.setEnabled(gateway.getReachable() > 0);
			item.setCellReuseIdentifier("gateway");
			item.setEditLayoutId(R.layout.list_item_gateway);
			item.setPushIdentifier("showConfigurationGateway");
			item.setSymbol(gateway.getSymbol());
			if (gateway.getReachable() == 1) {
				item.setSymbolColor(Network.symbolColorForRssi(gateway.getRssi()));
			}
			// An RSSI of -1000 or 0 is treated as no reading and shows no label; a reading such as
			// -62 is shown as "-62dBm".
			int signal = gateway.getRssi();
			if (signal != -1000 && item.isEnabled() && signal != 0) {
				item.setSymbolTitle(signal + "dBm");
			} else {
				item.setSymbolTitle(null);
			}
			menuItems.add(item);
		}
		CommonMenuItem item = new CommonMenuItem();
		// The count is taken before the footer is added, so it covers only the gateway items; 1
		// uses the singular text, any other count the plural.
		int gatewayCount = menuItems.size();
		if (CommonApplication.isZeptrion()) {
			item.setTitle(gatewayCount + " " + context.getString(gatewayCount == 1 ? R.string.str_zeptrion_gateway : R.string.str_gateways_zeptrion));
		} else {
			item.setTitle(gatewayCount + " " + context.getString(gatewayCount == 1 ? R.string.str_knx_gateway : R.string.str_gateways_knx));
		}
		item.setLayoutId(R.layout.list_item_footer_centered);
		item.setEditLayoutId(R.layout.list_item_footer_centered);
		item.setEnabled(false);
		menuItems.add(item);
		return menuItems;
	}

	public List<CommonMenuItem> getGatewaysForAddedGatewaysMenu(Site site) {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		List<Gateway> gateways = getAvailableGateways(site);
		Collections.sort(gateways);
		for (Gateway gateway : gateways) {
			// Only gateways whose active value is -1 are listed.
			if (gateway.getActive() == -1) {
				CommonMenuItem item = new CommonMenuItem();
				item.setItemId(gateway.getId());
				item.setTitle(gateway.getTitle());
				item.setEntity(Entity.GATEWAY.getValue());
				item.setOrder(gateway.getOrder());
				item.setEnabled(gateway.getReachable() > 0);
				item.setSymbol(gateway.getSymbol());
				item.setCellReuseIdentifier("gateway");
				item.setEditLayoutId(R.layout.list_item_gateway);
				menuItems.add(item);
			}
		}
		return menuItems;
	}

	public List<CommonMenuItem> getGatewaysForFirmwareUpdateMenu(Site txtCurrentSite) {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		List<Gateway> filteredGateways = new ArrayList<Gateway>();
		for (Gateway gateway : allGateways) {
			// Gateways of the site or with site id 0 are considered when their firmware status is
			// above 0 and they are reachable (value 1) or have a status of 3 or more;
			// firmwareNeedsUpdate then decides which are shown.
			if ((gateway.getSiteId() == txtCurrentSite.getId() || gateway.getSiteId() == 0L) && gateway.getFirmwareStatus() > 0
					&& ((gateway.getReachable() == 1) || gateway.getFirmwareStatus() >= 3)) {
				filteredGateways.add(gateway);
			}
		}
		Collections.sort(filteredGateways);
		for (Gateway gateway : filteredGateways) {
			if (gateway.firmwareNeedsUpdate()) {
				CommonMenuItem item = new CommonMenuItem();
				item.setItemId(gateway.getId());
				item.setTitle(gateway.getTitle());
				item.setSubtitle(gateway.getSubtitle());
				item.setEntity(Entity.GATEWAY.getValue());
				item.setOrder(gateway.getOrder());
				item.setSymbol(gateway.getSymbol());
				if (gateway.getReachable() == 1) {
					item.setSymbolColor(Network.symbolColorForRssi(gateway.getRssi()));
				}
				int signal = gateway.getRssi();
				if (signal != -1000 && item.isEnabled() && signal != 0) {
					item.setSymbolTitle(signal + "dBm");
				} else {
					item.setSymbolTitle(null);
				}
				menuItems.add(item);
			}
		}
		return menuItems;
	}

	public List<CommonMenuItem> getGatewaysForFrontSetMenu(Site txtCurrentSite) {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		List<Gateway> filteredGateways = new ArrayList<Gateway>();
		for (Gateway gateway : allGateways) {
			// Only reachable gateways (value 1) of the site or with site id 0 that report a front
			// set are listed.
			if ((gateway.getSiteId() == txtCurrentSite.getId() || gateway.getSiteId() == 0L) && gateway.getFrontSet() != null && (gateway.getReachable() == 1)) {
				filteredGateways.add(gateway);
			}
		}
		Collections.sort(filteredGateways);
		for (Gateway gateway : filteredGateways) {
			CommonMenuItem item = new CommonMenuItem();
			item.setItemId(gateway.getId());
			item.setTitle(gateway.getTitle());
			item.setSubtitle(gateway.getSubtitle());
			item.setEntity(Entity.GATEWAY.getValue());
			item.setOrder(gateway.getOrder());
			item.setSymbol(gateway.getSymbol());
			if (gateway.getReachable() == 1) {
				item.setSymbolColor(Network.symbolColorForRssi(gateway.getRssi()));
			}
			int signal = gateway.getRssi();
			if (signal != -1000 && item.isEnabled() && signal != 0) {
				item.setSymbolTitle(signal + "dBm");
			} else {
				item.setSymbolTitle(null);
			}
			menuItems.add(item);
		}
		return menuItems;
	}

	public List<CommonMenuItem> getGatewaysForDateTime(Site txtCurrentSite) {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		List<Gateway> gateways = getAvailableGateways(txtCurrentSite);
		Collections.sort(gateways);
		for (Gateway gateway : gateways) {
			// Gateways with reachable 0 are left out; the item value is the gateway's date.
			if (gateway.getReachable() != 0) {
				CommonMenuItem item = new CommonMenuItem();
				item.setItemId(gateway.getId());
				item.setTitle(gateway.getTitle());
				item.setEntity(Entity.GATEWAY.getValue());
				item.setOrder(gateway.getOrder());
				item.setEnabled(gateway.getReachable() > 0);
				item.setSymbol(gateway.getSymbol());
				item.setValue(gateway.getDate());
				item.setLayoutId(R.layout.settings_dual_label);
				menuItems.add(item);
			}
		}
		return menuItems;
	}

	/**
	 * Lists switches of the site's family 100 gateways whose gateway is reachable, sorted by
	 * title, then adds an Off item.
	 */
	public List<CommonMenuItem> getItemsForShowSonosGateways(Site site) {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		List<Switch> switches = getSonosSwitches(site);
		boolean allOff = true;
		for (Switch mySwitch : switches) {
			boolean isReachable = (mySwitch.getGateway().getReachable()) > 0;
			if (isReachable) {
				CommonMenuItem item = new CommonMenuItem();
				item.setItemId(mySwitch.getId());
				item.setTitle(mySwitch.getTitle());
				item.setEntity(Entity.SWITCH.getValue());
				item.setSubtitle(mySwitch.getRoomTitle());
				item.setSymbol(mySwitch.getSymbol());
				item.setLayoutId(R.layout.list_item_gateway);
				// An item is selected when its gateway's linked id is above 0; the final Off item
				// is selected only when every listed gateway has that id at 0, and also when no
				// switch is listed.
				item.setSelected(mySwitch.getGateway().getSonosId() > 0);
				allOff &= (mySwitch.getGateway().getSonosId() == 0);
				menuItems.add(item);
			}
		}
		Collections.sort(menuItems, new Comparator<CommonMenuItem>() {
			@Override
			public int compare(CommonMenuItem lhs, CommonMenuItem rhs) {
				return lhs.getTitle().compareTo(rhs.getTitle());
			}
		});
		CommonMenuItem item = new CommonMenuItem();
		item.setTitle(context.getString(R.string.str_off));
		item.setLayoutId(R.layout.list_item_gateway);
		item.setSelected(allOff);
		menuItems.add(item);
		return menuItems;
	}

	public List<CommonMenuItem> getNetworksForShowNetworksPerGatewayMenu(Gateway gateway) {
		List<CommonMenuItem> networkItems = new ArrayList<CommonMenuItem>();
		List<Network> networks = getNetworksForGateway(gateway);
		Collections.sort(networks);
		for (Network network : networks) {
			// The access point SSID is not offered as a network.
			if (NetworkUtils.isAccessPointSsid(network.getTitle())) {
				// skip the access point ssid
				continue;
			}
			CommonMenuItem item = new CommonMenuItem();
			item.setItemId(network.getId());
			item.setTitle(network.getTitle());
			item.setEntity("Network");
			// The order is the negated RSSI, so stronger networks get a smaller order: -40 gives
			// 40 and sorts before -70, which gives 70.
			item.setOrder(-network.getRssi());
			item.setSymbol(Network.symbolForRssi(network.getRssi()));
			item.setSymbolColor(Network.symbolColorForRssi(network.getRssi()));
			item.setCellReuseIdentifier("gateway");
			int signal = network.getRssi();
			if (signal != -1000 && signal != 0) {
				item.setSymbolTitle(signal + "dBm");
			} else {
				item.setSymbolTitle(null);
			}
			networkItems.add(item);
		}
		return networkItems;
	}

	public List<CommonMenuItem> getScenesForShowScenesScreen(long siteId) {
		// Scene visibility is recomputed first, so the visible filter below uses current action
		// targets.
		updateSceneVisibility(siteId);
		List<CommonMenuItem> scenesAsItems = new ArrayList<CommonMenuItem>();

		List<Scene> scenes = getVisibleScenesForSite(siteId);
		Collections.sort(scenes);
		for (Scene scene : scenes) {
			if (!scene.isHidden()) {
				CommonMenuItem item = new CommonMenuItem();
				item.setItemId(scene.getId());
				item.setOrder(scene.getOrder());
				item.setTitle(scene.getTitle());
				item.setSymbol(scene.getSymbol());
				item.setEntity(Entity.SCENE.getValue());
				scenesAsItems.add(item);
			}
		}

		return scenesAsItems;
	}

	public List<CommonMenuItem> getSwitchesForMenu(Site txtCurrentSite, String groupName) {
		List<CommonMenuItem> choiceItems = new ArrayList<CommonMenuItem>();
		List<Switch> filteredSwitches = getAvailableSwitches(txtCurrentSite);
		Collections.sort(filteredSwitches);
		for (Switch mySwitch : filteredSwitches) {
			// Only non-hidden switches of the site whose group equals the given name exactly are
			// listed.
			if (mySwitch.getType() != -1 && mySwitch.getGroup() != null && mySwitch.getGroup().equals(groupName)) {
				CommonMenuItem item = getPopulatedFunctionItem(mySwitch);
				choiceItems.add(item);
			}
		}
		return choiceItems;
	}

	/**
	 * Builds a room-grouped list: a header per accessible room, then its eligible switches; a
	 * header left without switches is removed again.
	 */
	public List<CommonMenuItem> getSwitchesForAddFunctionToScene(Site txtCurrentSite, Scene changedScene) {
		List<CommonMenuItem> menuSwitches = new ArrayList<CommonMenuItem>();
		List<Room> rooms = getAccessibleRooms(txtCurrentSite);
		Collections.sort(rooms);
		for (Room room : rooms) {
			List<Switch> switches = getSwitchesPerRoom(room);
			if (switches.size() > 0) {
				// add header
				CommonMenuItem item = new CommonMenuItem();
				item.setGroupTitle(room.getTitle());
				item.setLayoutId(R.layout.list_item_group);
				item.setEditLayoutId(R.layout.list_item_group);
				menuSwitches.add(item);

				boolean hadSwitch = false;
				// sort switches per room
				Collections.sort(switches);
				for (Switch mySwitch : switches) {
					Gateway gateway = mySwitch.getGateway();
					// Eligible means a reachable gateway (value 1) or none, and one of the listed
					// types; type 10 counts only when canEditMode allows it.
					if ((room == null || room.getAccessible() > 0)
							&& (gateway == null || gateway.getReachable() == 1)
							&& ((mySwitch.getType() == 1 || mySwitch.getType() == 2
									|| mySwitch.getType() == 3 || mySwitch.getType() == 4
									|| mySwitch.getType() == 5 || mySwitch.getType() == 6
									|| (mySwitch.getType() == 10 && mySwitch.canEditMode()) || mySwitch.getType() == 100
									|| mySwitch.getType() == 110 || mySwitch.getType() == 120))) {
						// With no scene every eligible switch is offered; with a scene, switches
						// already targeted by one of its actions are skipped.
						if (changedScene == null) {
							CommonMenuItem switchItem = getPopulatedFunctionItem(mySwitch);
							switchItem.setSubtitle(mySwitch.getRoomTitle());
							menuSwitches.add(switchItem);
							hadSwitch = true;
						} else {
							boolean doesNotExistAsActionObject = true;

							List<Action> actions = getActionsForScene(changedScene.getId());
							for (Action action : actions) {
								if (action.getActionObjectId() == mySwitch.getId()) {
									doesNotExistAsActionObject = false;
									break;
								}
							}

							if (doesNotExistAsActionObject) {
								CommonMenuItem switchItem = getPopulatedFunctionItem(mySwitch);
								switchItem.setSubtitle(mySwitch.getRoomTitle());
								menuSwitches.add(switchItem);
								hadSwitch = true;
							}
						}
					}
				}
				// if no switches have been added, remove header again
				if (!hadSwitch) {
					menuSwitches.remove(item);
				}
			}
		}
		return menuSwitches;
	}

	/**
	 * Lists the scene's actions whose switch lies in an accessible room of the given site and has
	 * no gateway or an active gateway; an unknown scene id gives an empty list.
	 */
	public List<CommonMenuItem> getSwitchMenuItemsForScene(long sceneId, Site txtCurrentSite) {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		Scene scene = getSceneById(sceneId);
		if (scene != null) {
			List<Action> actions = getActionsForScene(sceneId);
			for (Action action : actions) {
				Switch mySwitch = action.getActionObject();
				if (mySwitch != null) {
					Room room = mySwitch.getRoom();
					Gateway gateway = mySwitch.getGateway();
					// check valid room applies as well
					if (room != null && room.getSiteId() == txtCurrentSite.getId() && room.getAccessible() > 0) {
						if (gateway == null || gateway.getActive() == 1) {
							CommonMenuItem item = getPopulatedFunctionItem(mySwitch);
							// The item id is the action id, not the switch id, and the entity is
							// ACTION_OBJECT, which getObjectWithEntityById maps back to
							// getActionById.
							item.setEntity(Entity.ACTION_OBJECT.getValue());
							item.setItemId(action.getId());
							item.setSymbol(action.getSymbol());
							item.setSubtitle(mySwitch.getRoomTitle());
							menuItems.add(item);
						}
					}
				}
			}
		}
		return menuItems;
	}

	public List<CommonMenuItem> getSitesForExport() {
		List<CommonMenuItem> menuItems = new ArrayList<CommonMenuItem>();
		List<Site> sites = getAvailableSites();
		Collections.sort(sites);
		for (Site site : sites) {
			// Demo sites are never offered for export.
			if (!site.isDemoSite()) {
				CommonMenuItem item = new CommonMenuItem();
				item.setEntity(Entity.SITE.getValue());
				item.setItemId(site.getId());
				item.setOrder(site.getOrder());
				item.setTitle(site.getTitle());
				item.setSymbol("1488_Abwesend");
				menuItems.add(item);
			}
		}
		return menuItems;
	}

	/**
	 * Fills the shared fields of a switch item; callers override the entity, id, symbol or
	 * subtitle afterwards where they need to.
	 */
	public void populateFunctionItem(CommonMenuItem item, Switch mySwitch) {
		item.setTitle(mySwitch.getTitle());
		item.setSymbol(mySwitch.getSymbol());
		item.setMySwitch(mySwitch);
		item.setOrder(mySwitch.getOrder());
		item.setEntity(Entity.SWITCH.getValue());
		item.setItemId(mySwitch.getId());
	}

	public CommonMenuItem getPopulatedFunctionItem(Switch mySwitch) {
		CommonMenuItem item = new CommonMenuItem();
		populateFunctionItem(item, mySwitch);
		return item;
	}

	public List<CommonMenuItem> getFavoritesForMenu() {
		List<CommonMenuItem> functionItems = new ArrayList<CommonMenuItem>();
		List<Switch> switches = getAvailableSwitches(getActiveSite());
		// Sorted by favorite order through subtraction, so lower favorite orders come first.
		Collections.sort(switches, new Comparator<Switch>() {
			@Override
			public int compare(Switch lhs, Switch rhs) {
				return lhs.getFavoriteOrder() - rhs.getFavoriteOrder();
			}
		});
		for (Switch mySwitch : switches) {
			if (mySwitch.isFavorite()) {
				CommonMenuItem item = getPopulatedFunctionItem(mySwitch);
				item.setEntity(Entity.SWITCH.getValue());
				functionItems.add(item);
			}
		}
		return functionItems;
	}

	public List<CommonMenuItem> getNonFavoritesForMenu() {
		List<CommonMenuItem> functionItems = new ArrayList<CommonMenuItem>();
		Site site = getActiveSite();
		List<Switch> switches = getAvailableSwitches(site);
		for (Switch mySwitch : switches) {
			// Only switches with a type above 0 are offered, and this list is not sorted.
			if (!mySwitch.isFavorite() && mySwitch.getType() > 0) {
				CommonMenuItem item = getPopulatedFunctionItem(mySwitch);
				item.setEntity(Entity.SWITCH.getValue());
				functionItems.add(item);
			}
		}
		return functionItems;
	}

	//
	// Schedulers
	//

	public List<CommonMenuItem> getSchedulersForSiteId(long siteId) {
		List<CommonMenuItem> schedulerItems = new ArrayList<CommonMenuItem>();
		List<Scheduler> schedulers = getAvailableSchedulers(siteId);
		Collections.sort(schedulers);
		// Orders are renumbered 0, 1, 2 over the visible schedulers only, after sorting, so hidden
		// schedulers leave no gaps.
		int order = 0;
		for (Scheduler scheduler : schedulers) {
			if (!scheduler.isHidden()) {
				CommonMenuItem item = new CommonMenuItem();
				item.setItemId(scheduler.getId());
				item.setOrder(order);
				item.setTitle(scheduler.getTitle());
				item.setSymbol(scheduler.getSymbol());
				item.setEntity(Entity.SCHEDULER.getValue());
				item.setLayoutId(R.layout.list_item_scheduler);
				item.setEditLayoutId(R.layout.list_item_scheduler);
				schedulerItems.add(item);
				order++;
			}
		}
		return schedulerItems;
	}

	public List<CommonMenuItem> getAllSwitchesForScheduler(long schedulerId) {
		List<CommonMenuItem> schedulerActionItems = new ArrayList<CommonMenuItem>();
		Scheduler scheduler = getSchedulerById(schedulerId);
		if (scheduler != null) {
			Site site = getSiteById(scheduler.getSiteId());
			if (site != null) {
				for (Switch mySwitch : getAvailableSwitches(site)) {
					String group = scheduler.getGroup();
					// A DimLights scheduler accepts switches of the Lights group; a null group
					// accepts every non-hidden switch.
					if (group != null && group.equals("DimLights")) {
						group = "Lights";
					}
					// only add active and compatible switches!
					if (mySwitch.getType() != -1 && (group == null || group.equals(mySwitch.getGroup()))) {
						CommonMenuItem item = getPopulatedFunctionItem(mySwitch);
						boolean isActionObject = false;
						// A switch is marked selected when an active scheduler action links it to
						// this scheduler.
						for (SchedulerAction schedulerAction : allSchedulerActions) {
							if (schedulerAction.getSchedulerId() == schedulerId
									&& schedulerAction.getActionObjectId() == mySwitch.getId() && schedulerAction.isActive()) {
								isActionObject = true;
								break;
							}
						}
						item.setSelected(isActionObject);
						schedulerActionItems.add(item);
					}
				}
			}
		}
		return schedulerActionItems;
	}

	/**
	 * Builds seven day groups starting today, each with the events of schedulers acting on the
	 * switch that run that day, or a placeholder when there are none.
	 */
	public List<CommonMenuItem> getAllEventsForSwitch(long switchId) {
		List<CommonMenuItem> groupItems = new ArrayList<CommonMenuItem>();
		final List<SchedulerEvent> switchEvents = getSchedulerEventsForSwitch(switchId);
		SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, dd.MM.");
		for (int day = 0; day < 7; day++) {
			// Steps forward in whole days from now; the largest offset, 6 days, is 518400000 ms
			// and stays within int range.
			Date date = new Date(System.currentTimeMillis() + day * 24 * 3600 * 1000);

			CommonMenuItem item = new CommonMenuItem();
			item.setLayoutId(R.layout.list_item_group);
			item.setGroupTitle(day == 0 ? context.getString(R.string.str_today) : sdfDate.format(date));
			groupItems.add(item);
			List<CommonMenuItem> eventsPerDay = new ArrayList<CommonMenuItem>();
			for (SchedulerEvent schedulerEvent : switchEvents) {
				Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(schedulerEvent.getSchedulerId());
				boolean schedulerIsRunning = false;
				// A disabled scheduler shows no events on any day.
				if (scheduler.isEnabled()) {
					// loop through days first, when day is not matched, do not consider scheduler
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (value + 5) % 7 gives
					// Monday bit 0 up to Sunday bit 6; Wednesday (4) gives bit 2, mask 4.
					int weekdayBit = 1 << ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7);
					schedulerIsRunning = (weekdayBit & scheduler.getDays()) != 0;
				}
				if (schedulerIsRunning) {
					int hour = schedulerEvent.getSwitchTimeHours();
					int minute = schedulerEvent.getSwitchTimeMinutes();
					// The stored hour and minute are turned into a clock time for that date
					// through AstroTimes, and the title shows that result.
					AstroTimes.DateComponents timeComponents = AstroTimes.timeComponentsForAstroHourMinuteDate(hour, minute, date);
					int index = schedulerIndexForCommandInGroup(scheduler.getGroup(), schedulerEvent.getCommand());
					String[] schedulerCommands = schedulerCommandsForGroup(scheduler.getGroup());
					String value = "";
					// An index outside the group's command list leaves the value empty rather than
					// failing.
					if (index >= 0 && index < schedulerCommands.length) {
						value = schedulerCommands[index];
					}
					CommonMenuItem eventItem = new CommonMenuItem();
					eventItem.setLayoutId(R.layout.list_item_small_event);
					// Zero-padded "HH:mm" titles make the text sort below chronological, for
					// example "07:05" before "18:30".
					eventItem.setTitle(String.format("%02d:%02d", timeComponents.getHour(), timeComponents.getMinute()));
					eventItem.setValue(value);
					eventItem.setSymbol("1651_Zeitschaltuhr");
					// A negative hour marks an astro-based time, which also gets a range subtitle.
					eventItem.setSubtitle(hour < 0 ? AstroTimes.rangeStringForHourMinute(hour, minute, true) : null);
					eventItem.setEntity(Entity.SCHEDULER_EVENT.getValue());
					eventItem.setItemId(schedulerEvent.getId());
					eventsPerDay.add(eventItem);
				}
			}
			if (eventsPerDay.size() == 0) {
				CommonMenuItem tempItem = new CommonMenuItem();
				tempItem.setLayoutId(R.layout.list_item_small_event);
				tempItem.setTitle("STR_NO_EVENTS");
				tempItem.setSymbol("1666_Info");
				eventsPerDay.add(tempItem);
			}
			Collections.sort(eventsPerDay, new Comparator<CommonMenuItem>() {
				@Override
				public int compare(CommonMenuItem lhs, CommonMenuItem rhs) {
					return lhs.getTitle().compareTo(rhs.getTitle());
				}
			});
			groupItems.addAll(eventsPerDay);
		}
		return groupItems;
	}

	public List<CommonMenuItem> getItemsForShowPresence(Site site) {
		List<CommonMenuItem> result = new ArrayList<CommonMenuItem>();
		// Simulation mode 0 selects the playback item with value "0"; any other mode selects
		// record with value "1"; an empty group header closes the list.
		boolean playback = site.getSimulationMode() == 0;
		CommonMenuItem item = new CommonMenuItem();
		item.setTitle(context.getString(R.string.str_playback));
		item.setLayoutId(R.layout.list_item_common);
		item.setSelected(playback);
		item.setValue("0");
		result.add(item);
		item = new CommonMenuItem();
		item.setTitle(context.getString(R.string.str_record));
		item.setLayoutId(R.layout.list_item_common);
		item.setSelected(!playback);
		item.setValue("1");
		result.add(item);
		item = new CommonMenuItem();
		item.setGroupTitle("");
		item.setLayoutId(R.layout.list_item_group);
		result.add(item);
		return result;
	}

	//
	// dynamic data property manipulation
	//

	public DataObject getObjectWithEntityById(String entity, long itemId) {
		DataObject object = null;
		// account for the fact that Action uses ActionObject as entity in our JSON
		try {
			if (entity.equals(Entity.ACTION_OBJECT.getValue())) {
				entity = "Action";
			}
			// The entity name must match a public getXById(long) method of this class exactly,
			// including case.
			String getterName = "get" + entity + "ById";
			Method getterMethod = getClass().getMethod(getterName, long.class);
			object = (DataObject) getterMethod.invoke(this, itemId);
		} catch (Exception ex) {
		}
		return object;
	}

	/**
	 * Resolves the entity class in the data package and the getter from the capitalized key, so
	 * key "order" on "Gateway" calls getOrder; the result is 0 when the object is missing or
	 * anything fails.
	 */
	public int getIntegerForEntityWithIdAndKey(String entity, long itemId, String key) {
		int result = 0;
		try {
			String getterName = "get" + StringUtils.capitalize(key);
			Class entityClass = Class.forName("ch.feller.common.data." + entity);
			Method getterMethod = entityClass.getMethod(getterName);
			DataObject object = getObjectWithEntityById(entity, itemId);
			if (object != null) {
				// The getter must return an Integer or int; any other return type throws and is
				// logged, leaving 0.
				result = (Integer) getterMethod.invoke(object);
			}
		} catch (Exception ex) {
			Log.e(CommonApplication.LOG_TAG, "Exception in getStringForEntityWithIdAndKey: " + ex.toString());
		}
		return result;
	}

	/**
	 * Same lookup as the integer version, but converts the value with toString; a null value, a
	 * missing object or any failure gives null.
	 */
	public String getStringForEntityWithIdAndKey(String entity, long itemId, String key) {
		String result = null;
		try {
			String getterName = "get" + StringUtils.capitalize(key);
			Class entityClass = Class.forName("ch.feller.common.data." + entity);
			Method getterMethod = entityClass.getMethod(getterName);
			DataObject object = getObjectWithEntityById(entity, itemId);
			if (object != null) {
				Object objectResult = getterMethod.invoke(object);
				if (objectResult != null) {
					result = objectResult.toString();
				}
			}
		} catch (Exception ex) {
			Log.e(CommonApplication.LOG_TAG, "Exception in getStringForEntityWithIdAndKey: " + ex.toString());
		}
		return result;
	}

	public String getStringForEntityWithIdAndKeyPath(String entity, long itemId, String keyPath) {
		if (keyPath.indexOf('.') < 0) {
			return getStringForEntityWithIdAndKey(entity, itemId, keyPath);
		}
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('.');
		splitter.setString(keyPath);
		Iterator<String> iterator = splitter.iterator();
		String result = getStringForEntityWithIdAndKey(entity, itemId, keyPath);
		while (iterator.hasNext()) {
			iterator.next();
		}
		return result;
	}

	/**
	 * Finds a setter taking a primitive int and applies it to the cached object, then writes that
	 * object with Cupboard; failures are logged and swallowed.
	 */
	public void setIntegerForEntityWithIdAndKey(String entity, long itemId, int value, String key) {
		try {
			String setterName = "set" + StringUtils.capitalize(key);
			Class entityClass = Class.forName("ch.feller.common.data." + entity);
			Method setterMethod = entityClass.getMethod(setterName, Integer.TYPE);
			DataObject object = getObjectWithEntityById(entity, itemId);
			if (object != null) {
				setterMethod.invoke(object, value);
			}
			// The object is the cached instance, so the change is seen by the lists as well as
			// written to the database.
			CupboardFactory.cupboard().withDatabase(getDb()).put(object);
		} catch (Exception ex) {
			Log.e(CommonApplication.LOG_TAG, "Exception in setIntegerForEntityWithIdAndKey: " + ex.toString());
		}
	}

	/**
	 * Same as the integer setter, for a setter taking a String.
	 */
	public void setStringForEntityWithIdAndKey(String entity, long itemId, String value, String key) {
		try {
			String setterName = "set" + StringUtils.capitalize(key);
			Class entityClass = Class.forName("ch.feller.common.data." + entity);
			Method setterMethod = entityClass.getMethod(setterName, String.class);
			DataObject object = getObjectWithEntityById(entity, itemId);
			if (object != null) {
				setterMethod.invoke(object, value);
			}
			CupboardFactory.cupboard().withDatabase(getDb()).put(object);
		} catch (Exception ex) {
			Log.e(CommonApplication.LOG_TAG, "Exception in setStringForEntityWithIdAndKey: " + ex.toString());
		}
	}

	/**
	 * Writes the object back through the matching update method; entities not named here, such as
	 * schedulers, are not written, but the broadcast is still sent when asked for.
	 */
	public void updateEntityWithId(String entity, long itemId, boolean sendBroadcastMessage) {
		DataObject object = getObjectWithEntityById(entity, itemId);
		if (entity.equals("Site")) {
			updateSite((Site) object);
		} else if (entity.equals("Scene")) {
			updateScene((Scene) object);
		} else if (entity.equals("Gateway")) {
			updateGateway((Gateway) object);
		} else if (entity.equals("Room")) {
			updateRoom((Room) object);
		} else if (entity.equals("Switch")) {
			updateSwitch((Switch) object);
		} else if (entity.equals("Action")) {
			updateAction((Action) object);
		} else if (entity.equals("Network")) {
			updateNetwork((Network) object);
		}

		if (sendBroadcastMessage) {
			String intentId = "ch.feller.common.onDataChanged";
			// The local broadcast carries the entity name and item id so listeners can tell what
			// changed.
			ContextUtils.sendLocalBroadcastForObject(intentId, entity, itemId, context);
		}
	}

	// isLoaded
	public boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * Sends an update broadcast to each widget provider that has placed instances, with that
	 * provider's own ids; providers with none get no broadcast.
	 */
	public void updateAllWidgets() {
		final CommonApplication app = CommonApplication.getInstance();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(app, SceneAppWidget.class));
		if (ids.length > 0) {
			Intent updateIntent = new Intent(context, SceneAppWidget.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			context.sendBroadcast(updateIntent);
		}
		int[] idsLarge = appWidgetManager.getAppWidgetIds(new ComponentName(app, AppWidgetLarge.class));
		if (idsLarge.length > 0) {
			Intent updateIntent = new Intent(context, AppWidgetLarge.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsLarge);
			context.sendBroadcast(updateIntent);
		}
	}

	/**
	 * Sends the same single id to both widget providers, whichever one owns it.
	 */
	public void updateWidgetsWithId(int appWidgetId) {
		CommonApplication.getInstance();
		int[] ids = new int[] { appWidgetId };
		Intent updateIntent = new Intent(context, SceneAppWidget.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(updateIntent);
		Intent updateIntentLarge = new Intent(context, AppWidgetLarge.class);
		updateIntentLarge.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntentLarge.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(updateIntentLarge);
	}

	// smart button specifics

	public Scene getSceneForSmartButton() {
		// Held only in memory; it is not stored in the database or restored by loadData.
		return sceneForSmartButton;
	}

	public void setSceneForSmartButton(Scene sceneForSmartButton) {
		this.sceneForSmartButton = sceneForSmartButton;
	}

	/**
	 * Print all available data in the app and format it in HTML
	 */
	public String dataDiagnosis() {
		// Builds HTML with a heading per site, then per visible gateway with its fields, then per
		// switch of that gateway; sites and gateways are sorted by their natural order.
		StringBuilder stringBuilder = new StringBuilder();

		// sites
		List<Site> sites = new ArrayList<Site>(allSites);
		Collections.sort(sites);
		Iterator<Site> siteIterator = sites.iterator();
		while (siteIterator.hasNext()) {
			Site site = siteIterator.next();
			stringBuilder.append(String.format("<h2>%s (%s)</h2>", StringUtils.getStringResourceByName(site.getTitle(), context),
					context.getString(R.string.str_sites)));
			stringBuilder.append(String.format("creationDate %s<br>", site.getCreationDate()));
			stringBuilder.append(String.format("ssid %s<br>", site.getSsid()));

			stringBuilder.append(String.format("Has %d gateways, %d rooms, %d scenes and %d schedulers.<br>", getAvailableGateways(site)
					.size(), getAvailableRooms(site.getId()).size(), getAvailableScenesForSite(site.getId()).size(),
					getAvailableSchedulers(site.getId()).size()));

			// gateways
			List<Gateway> gateways = getAvailableGateways(site);
			Collections.sort(gateways);
			Iterator<Gateway> gatewayIterator = gateways.iterator();
			while (gatewayIterator.hasNext()) {
				Gateway gateway = gatewayIterator.next();
				stringBuilder.append(String.format("<h3>%s (%s)</h3>", StringUtils.getStringResourceByName(gateway.getTitle(), context),
						context.getString(R.string.str_gateways)));
				stringBuilder.append(String.format("address %s<br>", gateway.getAddress()));
				stringBuilder.append(String.format("bootloader %s<br>", gateway.getBootloader()));
				stringBuilder.append(String.format("firmware %s<br>", gateway.getFirmware()));
				stringBuilder.append(String.format("firmwareStatus %d<br>", gateway.getFirmwareStatus()));
				stringBuilder.append(String.format("frontSet %s<br>", gateway.getFrontSet()));
				stringBuilder.append(String.format("hardwareType %s<br>", gateway.getHardwareType()));
				stringBuilder.append(String.format("macAddress %s<br>", gateway.getMacAddress()));
				stringBuilder.append(String.format("mode %d<br>", gateway.getMode()));
				stringBuilder.append(String.format("order %d<br>", gateway.getOrder()));
				stringBuilder.append(String.format("password %s<br>", gateway.getPassword()));
				stringBuilder.append(String.format("reachable %d<br>", gateway.getReachable()));
				stringBuilder.append(String.format("rssi %d<br>", gateway.getRssi()));
				stringBuilder.append(String.format("serialNumber %s<br>", gateway.getSerialNumber()));
				stringBuilder.append(String.format("symbol %s<br>", gateway.getSymbol()));
				stringBuilder.append(String.format("url %s<br>", gateway.getUrl()));
				stringBuilder.append(String.format("username %s<br>", gateway.getUsername()));

				// consumers
				List<Switch> consumers = getAvailableSwitches(gateway);
				Collections.sort(consumers);
				Iterator<Switch> consumerIterator = consumers.iterator();
				while (consumerIterator.hasNext()) {
					Switch consumer = consumerIterator.next();
					stringBuilder.append(String.format("<h3>%s (%s)</h3>", StringUtils.getStringResourceByName(consumer.getTitle(), context),
							context.getString(R.string.str_consumers)));
					stringBuilder.append(String.format("group %s<br>", consumer.getGroup()));
					stringBuilder.append(String.format("order %d<br>", consumer.getOrder()));
					stringBuilder.append(String.format("symbol %s<br>", consumer.getSymbol()));
					stringBuilder.append(String.format("type %d<br>", consumer.getType()));
				}
			}
		}

		return stringBuilder.toString();
	}
}
