package com.xiaomi.billingclient.manager;

/**
 * What the client knows of the game and the store: the game's package name, the store app the
 * payment service binds payments to, and the data the pages keep through setJsInfo.
 */
public class ClientInfoManager {
    private static final ClientInfoManager INSTANCE = new ClientInfoManager();

    private String packageName;
    private String bindType;
    private String jsInfo = "";

    private ClientInfoManager() {
    }

    public static ClientInfoManager getInstance() {
        return INSTANCE;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /** The store app's package name, as the service answers it on connection; empty before that. */
    public String getBindType() {
        return bindType;
    }

    public void setBindType(String bindType) {
        this.bindType = bindType;
    }

    public String getJsInfo() {
        return jsInfo;
    }

    public void setJsInfo(String jsInfo) {
        this.jsInfo = jsInfo;
    }
}
