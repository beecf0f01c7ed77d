package ch.feller.common.data;

/**
 * Provides methods for reading information from offline json.
 */

public interface CommonJsonServiceInterface {

    /**
     * Loads the data.
     */
    void loadData();
}
