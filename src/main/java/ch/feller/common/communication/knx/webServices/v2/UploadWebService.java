/*
 * Uploads a firmware package bundled in the app's assets to the host's /upload endpoint as a
 * multipart form. It overrides requestBody instead of the string body, and any reply counts as
 * success.
 */
package ch.feller.common.communication.knx.webServices.v2;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.WebService;
import ch.feller.common.utils.data.FileUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UploadWebService extends WebService {

    public UploadWebService(String host, String name) {
        super(host, name);
    }

    @Override
    protected String urlString() {
        return host + "/upload";
    }

    @Override
    protected RequestBody requestBody() {
        MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream");
        // The file name is "feller-knx_" plus the current firmware version from
        // SynchronizationManager plus ".wzpkg", and it must match a file in the assets firmware
        // folder.
        String fileName = "feller-knx_" + SynchronizationManager.sharedInstance().currentFirmwareVersion() + ".wzpkg";

        byte[] contents = FileUtils.readAssetsFileBytes(CommonApplication.getContext(), "firmware/" + fileName);

        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(MEDIA_TYPE, contents))
                .build();
    }

    @Override
    protected boolean parse(String response) {
        return true;
    }
}
