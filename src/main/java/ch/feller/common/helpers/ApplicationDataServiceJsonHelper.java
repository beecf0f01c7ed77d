/*
 * Creates one instance of each of eight data services, all from the same Context, and hands them
 * out through getters. Construction only instantiates the services. loadJsonData must be called
 * afterwards to make each service run its loadData, in a fixed order. Callers that go through the
 * getters share these instances, so whatever one service has loaded is visible to every holder of
 * this helper.
 */
package ch.feller.common.helpers;

import android.content.Context;

import ch.feller.common.data.services.CategoriesService;
import ch.feller.common.data.services.DefaultScenesService;
import ch.feller.common.data.services.DemoSitesService;
import ch.feller.common.data.services.FunctionsMenuService;
import ch.feller.common.data.services.MainMenuService;
import ch.feller.common.data.services.SettingsMenuService;
import ch.feller.common.data.services.SymbolsService;
import ch.feller.common.data.services.ViewControlIdentifiersService;

/**
 * class containing all references to json services
 */
public class ApplicationDataServiceJsonHelper {

    //region privates

    private Context context;

    private CategoriesService categoriesKnxService;
    private DefaultScenesService defaultScenesKnxService;
    private DemoSitesService demoSitesKnxService;
    private FunctionsMenuService functionsMenuKnxService;
    private MainMenuService mainMenuService;
    private SettingsMenuService settingsMenuKnxService;
    private SymbolsService symbolsService;
    private ViewControlIdentifiersService viewControlIdentifiersService;

    //endregion

    //region constructors

    public ApplicationDataServiceJsonHelper(Context context) {
        this.context = context;
        // Creating the services here means every getter returns a non-null service once the
        // constructor returns, even before any data has been loaded.
        initJsonServices(context);
    }

    //endregion

    //region json files

    /**
     * init (not load) all json services
     *
     * @param context Context
     */
    private void initJsonServices(Context context) {
        // Each service receives the same Context. Nothing is read yet, so this step stays cheap
        // and can run on any thread the constructor runs on.
        categoriesKnxService = new CategoriesService(context);
        defaultScenesKnxService = new DefaultScenesService(context);
        demoSitesKnxService = new DemoSitesService(context);
        functionsMenuKnxService = new FunctionsMenuService(context);
        mainMenuService = new MainMenuService(context);
        settingsMenuKnxService = new SettingsMenuService(context);
        symbolsService = new SymbolsService(context);
        viewControlIdentifiersService = new ViewControlIdentifiersService(context);
    }

    /**
     * load json data of all services
     */
    public void loadJsonData() {
        // Loads the services one after another in declaration order. If one of them throws, the
        // services after it are not loaded by this call.
        categoriesKnxService.loadData();
        defaultScenesKnxService.loadData();
        demoSitesKnxService.loadData();
        functionsMenuKnxService.loadData();
        mainMenuService.loadData();
        settingsMenuKnxService.loadData();
        symbolsService.loadData();
        viewControlIdentifiersService.loadData();
    }

    //endregion

    //region getters / setters

    public CategoriesService getCategoriesKnxService() {
        // The getters return the shared instance created in the constructor, not a copy. Changes
        // made through one caller's reference are seen by all others.
        return categoriesKnxService;
    }

    public DefaultScenesService getDefaultScenesKnxService() {
        return defaultScenesKnxService;
    }

    public DemoSitesService getDemoSitesKnxService() {
        return demoSitesKnxService;
    }

    public FunctionsMenuService getFunctionsMenuKnxService() {
        return functionsMenuKnxService;
    }

    public MainMenuService getMainMenuService() {
        return mainMenuService;
    }

    public SettingsMenuService getSettingsMenuKnxService() {
        return settingsMenuKnxService;
    }

    public SymbolsService getSymbolsService() {
        return symbolsService;
    }

    public ViewControlIdentifiersService getViewControlIdentifiersService() {
        return viewControlIdentifiersService;
    }

    //endregion

}
