/*
 * Abstract description of one HTTP request built on okhttp. Subclasses supply the URL and a parser
 * for the response text, and may override the body, raw body bytes, request body, headers and
 * retry limit, whose defaults are null or zero. The public fields hold per-request state such as
 * the live Call, the in-progress flag and the listener.
 */
package ch.feller.common.communication;

import java.util.Arrays;

import okhttp3.Call;
import okhttp3.RequestBody;

public abstract class WebService {
    public long timeout;
    public Call call;
    public boolean inProgress = false;
    public String key;
    public String[] dependencies;
    protected int retryCount;
    public WebServiceListener listener;
    public String token;
    public String host;
    public String method;
    public boolean needsParsing = true;

    public WebService(String host, String key) {
        super();
        this.host = host;
        this.key = key;
        // Every service starts out depending on its own key.
        this.dependencies = new String[1];
        this.dependencies[0] = key;
        this.retryCount = 0;
    }

    public String toString() {
        return "WebService " + this.urlString() + ", inProgress="+this.inProgress+", key=" + this.key + ", depends on: " + Arrays.toString(this.dependencies);
    }

    protected abstract String urlString();
    protected abstract boolean parse(String json);

    protected int getMaxRetries() {
        return 0;
    }

    protected String body() {
        return null;
    }

    protected byte[] bodyData() {
        return null;
    }

    protected RequestBody requestBody() {
        return null;
    }

    protected Header[] headers() {
        return null;
    }


    public static class Header {
        public String name;
        public String value;
    }
}
