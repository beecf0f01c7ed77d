package ch.feller.common.data;

import android.content.Context;

import ch.feller.common.CommonApplication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Service class for json reading from the assets.
 */
public class CommonDataService {

    protected Context context;
    protected String json = "";

    /**
     * Constructor sets the application context
     * @param context application context
     */
    public CommonDataService(Context context) {
        this.context = context;
    }

    /**
     * Gets the file contents as a string.
     * @param jsonFileName filename to load
     */
    protected void loadJsonWithExactFileName(final String jsonFileName) {
        try {
            InputStream is = this.context.getAssets().open(jsonFileName);

            // available() is taken as the full file size and a single read fills the buffer; any
            // IOException leaves json unchanged.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            this.json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
        }
    }

    /**
     * Gets the file contents as a string, preferring the variant for the current system
     * and falling back to the given file name.
     * @param jsonFileName filename to load
     */
    protected void loadJson(final String jsonFileName) {
        String fileName;

        if (CommonApplication.isZeptrion()) {
            // replaceFirst treats the pattern as a regex, so the dot matches any character; e.g.
            // rooms.json becomes rooms_knx.json.
            fileName = jsonFileName.replaceFirst(".json", "_zeptrion.json");
        } else {
            fileName = jsonFileName.replaceFirst(".json", "_knx.json");
        }

        loadJsonWithExactFileName(fileName);

        // Falls back to the plain name only if the variant left json empty, relying on json
        // starting empty.
        if (this.json == null || this.json.length() == 0) {
            loadJsonWithExactFileName(jsonFileName);
        }
    }

    public String getJson() {
        return this.json;
    }
}
