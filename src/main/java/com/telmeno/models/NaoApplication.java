/*
 * Keeps a static registry of applications, each with an id, a name and two keys. Every constructed
 * instance is appended to list. Linear searches by id, name or production key return the first
 * match or null. The availability checks turn a key into a file path through the NAO service
 * context and test whether that file exists, so they can throw NAOException.
 */
package com.telmeno.models;

import android.text.TextUtils;

import com.telmeno.naosdk.api.external.NAOException;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import java.util.ArrayList;
import java.util.List;

import utils.FileUtils;

public class NaoApplication {

    public static List<NaoApplication> list = new ArrayList<NaoApplication>();

    public static NaoApplication current = null;

    private int id;

    private String name;

    private String productionKey;

    private String betaRegisterKey;

    public NaoApplication(int id, String name, String productionKey,
            String betaRegisterKey) {
        super();
        this.id = id;
        this.name = name;
        this.productionKey = productionKey;
        this.betaRegisterKey = betaRegisterKey;
        list.add(this);
    }

    public static NaoApplication findById(int id) {
        for (NaoApplication application : list) {
            if (application.id == id) {
                return application;
            }
        }
        return null;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null name matches an application whose name
     * is null.
     */
    public static NaoApplication findByName(String name) {
        for (NaoApplication application : list) {
            if (TextUtils.equals(application.name, name)) {
                return application;
            }
        }
        return null;
    }

    /**
     * Only the production key is compared, so a beta key never matches.
     */
    public static NaoApplication findWithKey(String key) {
        for (NaoApplication application : list) {
            if (TextUtils.equals(application.getProductionKey(), key)) {
                return application;
            }
        }
        return null;
    }

    /**
     * The array follows list order, and a null entry leaves a null slot at its index.
     */
    public static String[] getAppNames() {
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null) {
                names[i] = list.get(i).getName();
            }
        }
        return names;
    }


    public String getBetaRegisterKey() {
        return betaRegisterKey;
    }
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProductionKey() {
        return productionKey;
    }

    public boolean isBetaKeyAvailableLocally() throws NAOException {
        return FileUtils.fileExists(NAOServicesConfig.getNaoContextOrThrow().naoServiceManager.getAppFilePath(getBetaRegisterKey()));
    }

    public boolean isProductionKeyAvailableLocally() throws NAOException {
        return FileUtils.fileExists(NAOServicesConfig.getNaoContextOrThrow().naoServiceManager.getAppFilePath(getProductionKey()));
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
