package com.seltatra.gaia.server.notification;

import android.app.Notification;

import com.seltatra.gaia.server.BaseServiceHolder;
import com.seltatra.gaia.server.ServiceHolder;

import java.util.HashMap;
import java.util.Objects;

/** Maps a guest's notification id and tag to the host's, per guest package and user, and keeps what it posted. */
public final class GaiaNotificationManagerService {

    private static final GaiaNotificationManagerService sInstance = new GaiaNotificationManagerService();
    private static final ServiceHolder sService = new ServiceHolder("notification", null, null);

    /** Posted notifications by host tag and id. */
    private final HashMap<String, Notification> notifications = new HashMap<>();

    private GaiaNotificationManagerService() {
    }

    public static GaiaNotificationManagerService getInstance() {
        return sInstance;
    }

    public static BaseServiceHolder getServiceHolder() {
        return sService;
    }

    /** The host id of a guest notification id: the same for the same package, tag and user. */
    public int dealNotificationId(int id, String pkg, String tag, int vuserId) {
        // Different guests may hash to the same id; the tag from dealNotificationTag keeps them
        // apart, since the host tells notifications apart by tag and id together.
        return Objects.hash(pkg, tag, vuserId, id);
    }

    /** The host tag: the guest package and user, and the guest tag if any, so guests never clash. */
    public String dealNotificationTag(int id, String pkg, String tag, int vuserId) {
        // For example, package "com.example.app", user 0 and tag null give "com.example.app@0";
        // tag "t" gives "com.example.app@0:t".
        return pkg + "@" + vuserId + (tag == null ? "" : ":" + tag);
    }

    public synchronized void addNotification(int id, String tag, String pkg, int vuserId, Notification notification) {
        // Keyed by "tag#id", so posting the same tag and id again replaces the stored
        // notification.
        notifications.put(tag + "#" + id, notification);
    }
}
