/*
 * Sends a list of scene steps, in the same ResultScene shape the scenes service uses, to the
 * smartbt prgs endpoint on port 7005. The reply is not parsed.
 */
package ch.feller.common.communication.knx.webServices.v2;

import ch.feller.common.communication.WebService;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItemValue;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItemValueDeserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class FellerSmartbtPrgsWebService extends WebService {

    public List<FellerScenesWebService.ResultScene> request;

    Gson customGson = new GsonBuilder()
            .registerTypeAdapter(KnxJsonDynamicDataResponseItemValue.class, new KnxJsonDynamicDataResponseItemValueDeserializer())
            .create();

    public FellerSmartbtPrgsWebService(String host, String name) {
        super(host, name);
        // Clears the inherited needsParsing flag; to match, parse below always returns false.
        needsParsing = false;
    }

    @Override
    protected String urlString() {
        return host + ":7005/rest/feller/smartbt/prgs";
    }

    @Override
    public String body() {
        String bodyStr = null;
        // A null request sends no body; otherwise the list is serialized with customGson.
        if (request != null) {
            bodyStr = customGson.toJson(request);
        }
        return bodyStr;
    }

    @Override
    protected boolean parse(String response) {
        return false;
    }
}
