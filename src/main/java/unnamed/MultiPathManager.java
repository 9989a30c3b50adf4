package unnamed;

import android.os.RemoteException;

/**
 * Thin wrapper over MultiPathService. With no service, int calls return -1 and void calls do
 * nothing.
 */
public class MultiPathManager {
    /**
     * Static, and reassigned by every constructor call. The holder below runs the constructor
     * once, when the class loads.
     */
    public static MultiPathService service;

    /**
     * The first call loads InstanceHolder, and that constructs the instance and fills service.
     */
    public static synchronized MultiPathManager getInstance() {
        return MultiPathManager.InstanceHolder.getInstance();
    }

    public int queryPathState(String packageName) {
        // -1 is returned only when no service is set.
        int notConnected = -1;
        if(service == null) {
            return notConnected;
        }

        return MultiPathManager.service.queryPathState(packageName, "MPSDKJava", "900001305");
    }

    public int registerCallback(String packageName, PathCallback callback) {
        if(MultiPathManager.service == null) {
            return -1;
        }

        // A null callback is passed to the service as null, not wrapped.
        MultiPathAidl.MultiPathCallback iMultiPathCallbackMP = callback == null ? null : new MultiPathAidl
                .MultiPathCallback() {
            @Override
            public void notifyParaJson(String str) throws RemoteException {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("IMultiPathCallbackMP callback running: notifyParaJson: "
                ).append(
                        str);
                callback.notifyParaJson(str);
            }
        };

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("packageName=").append(packageName).append(",iMultiPathCallbackMP=").append(
                iMultiPathCallbackMP);
        return MultiPathManager.service.registerCallback(packageName, iMultiPathCallbackMP, "MPSDKJava", "900001305");
    }

    public int updateAppList(String packageName, String appListParamJson) {
        // The null JSON check comes before the service check, so null JSON yields -2 even with no
        // service.
        if(appListParamJson == null) {
            return -2;
        }

        if(service == null) {
            return -1;
        }

        return MultiPathManager.service.updateAppList(packageName, appListParamJson, "MPSDKJava", "900001305");
    }

    public int registerAppListCallback(String packageName, String appListParamJson, PathCallback callback) {
        if(MultiPathManager.service == null) {
            return -1;
        }

        // Same wrapping as registerCallback: a null callback stays null.
        MultiPathAidl.MultiPathCallback iMultiPathCallbackMP = callback == null ? null : new MultiPathAidl
                .MultiPathCallback() {
            @Override
            public void notifyParaJson(String str) throws RemoteException {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("IMultiPathCallbackMP callback running: notifyParaJson: "
                ).append(
                        str);
                callback.notifyParaJson(str);
            }
        };

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("packageName=").append(packageName).append(",appListParamJson=").append(
                appListParamJson).append(",").append("iMultiPathCallbackMP=").append(iMultiPathCallbackMP);
        return MultiPathManager.service.registerAppListCallback(packageName, appListParamJson, iMultiPathCallbackMP, "MPSDKJava", "900001305");
    }

    public int registerParamCallback(String packageName, String firstParam, String secondParam, PathCallback callback) {
        if(MultiPathManager.service == null) {
            return -1;
        }

        // Same wrapping as registerCallback: a null callback stays null.
        MultiPathAidl.MultiPathCallback iMultiPathCallbackMP = callback == null ? null : new MultiPathAidl
                .MultiPathCallback() {
            @Override
            public void notifyParaJson(String str) throws RemoteException {
                callback.notifyParaJson(str);
            }
        };

        return MultiPathManager.service.registerParamCallback(packageName, firstParam, secondParam, iMultiPathCallbackMP, "MPSDKJava",
                "900001305");
    }

    /**
     * No return value, so a missing service is silent to the caller.
     */
    public void setPathMode(String packageName, int mode) {
        if(service == null) {
            return;
        }

        MultiPathManager.service.setPathMode(packageName, mode, "MPSDKJava", "900001305");
    }

    public int getPathMode(String packageName) {
        int pathMode = -1;
        if(service == null) {
            return pathMode;
        }

        // Unlike the other calls, this one passes only the package name.
        pathMode = MultiPathManager.service.getPathMode(packageName);
        return pathMode;
    }

    public void setPathLevel(String packageName, int level) {
        if(service == null) {
            return;
        }

        MultiPathManager.service.setPathLevel(packageName, level, "MPSDKJava", "900001305");
    }

    public void setPathType(String packageName, int type) {
        if(service == null) {
            return;
        }

        MultiPathManager.service.setPathType(packageName, type, "MPSDKJava", "900001305");
    }

    /**
     * Overwrites the shared static service on each construction.
     */
    public MultiPathManager() {
        super();
        MultiPathManager.service = MultiPathService.getInstance();
    }

    public static class InstanceHolder {
        public static final MultiPathManager INSTANCE = new MultiPathManager();

        public static MultiPathManager getInstance() {
            return INSTANCE;
        }
    }
}
