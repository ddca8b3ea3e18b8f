/*
 * Lazily creates and caches one instance of each background manager; the getters are synchronized,
 * so concurrent first calls share one object. run() starts the alert timer and a connect data
 * pass, creating those two managers if needed.
 */
package com.norbera.common.Manager;

/**
 * Holds the managers that work in the background for the whole app: the alert data updates, the
 * agenda reminders, the message notifications and the connect data (user profile sync and
 * schedule alarms). ApplicationData creates it once and calls run().
 */
public class BackgroundManager {
    private AlertDataMgr mAlertDataMgr = null;
    private AgendaNotificationMgr mAgendaNotificationMgr = null;
    private MessageNotificationMgr mMessageNotificationMgr = null;
    private EPConnectDataMgr mEPConnectDataMgr = null;

    public BackgroundManager() {
    }

    /**
     * Starts the alert updates and one connect data pass.
     */
    public void run() {
        // Only the alert and connect managers start here; the agenda and message notification
        // managers are created on the first call to their getters.
        getAlertDataManager().run();
        getEPConnectDataManager().run();
    }

    /**
     * Repeated calls return the same manager, so its timer and state carry over between callers.
     */
    public synchronized AlertDataMgr getAlertDataManager() {
        if (mAlertDataMgr == null) {
            mAlertDataMgr = new AlertDataMgr();
        }
        return mAlertDataMgr;
    }

    public synchronized AgendaNotificationMgr getAgendaNotificationMgr() {
        if (mAgendaNotificationMgr == null) {
            mAgendaNotificationMgr = new AgendaNotificationMgr();
        }
        return mAgendaNotificationMgr;
    }

    public synchronized MessageNotificationMgr getMessageNotificationMgr() {
        if (mMessageNotificationMgr == null) {
            mMessageNotificationMgr = new MessageNotificationMgr();
        }
        return mMessageNotificationMgr;
    }

    public synchronized EPConnectDataMgr getEPConnectDataManager() {
        if (mEPConnectDataMgr == null) {
            mEPConnectDataMgr = new EPConnectDataMgr();
        }
        return mEPConnectDataMgr;
    }
}
