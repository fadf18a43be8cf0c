/*
 * Reads and writes named settings through the database's getPref and setPref, holding no values of
 * its own, so every call goes to the database. Dates pass through the time-zone timestamp helpers
 * in Utils, and flags are stored as the strings "true" and "false". Reads default by a fixed rule
 * when a key is absent: ads show, no backup is queued, and dates are null.
 */
package au.com.drarerex.myfunds.util;

import au.com.drarerex.myfunds.db.Database;

import java.util.Date;

/**
 * The app's settings and state, kept in the database's pref table. Dates are stored as time-zone
 * timestamps; a null value removes the key.
 */
public class Prefs {

    /**
     * These strings are the stored key names; renaming one makes values saved under the old name
     * unreadable.
     */
    private static final String LAST_UPDATED_DATE = "last_updated_date";
    private static final String LAST_BACKUP_DATE = "last_backup_date";
    private static final String BACKUP_QUEUED = "backup_queued";
    private static final String LAST_EXPORTED_DATE = "last_exported_date";
    private static final String LAST_EXPORT_SECRET_KEY = "last_export_secret_key";
    private static final String SHOW_ADS = "show_ads";

    private final Database db;

    public Prefs(Database db) {
        this.db = db;
    }

    private Date getDate(String key) {
        // A missing key comes back as null, and Utils.stringToTzTimestamp passes null through, so
        // an unset date reads as null. A stored string it cannot parse throws
        // IllegalArgumentException.
        return Utils.stringToTzTimestamp(db.getPref(key));
    }

    private void setDate(String key, Date date) {
        db.setPref(key, date == null ? null : Utils.tzTimestampToString(date));
    }

    /** Ads show unless the show_ads pref is "false". */
    public boolean showAds() {
        // Compares against the constant so that a missing key, which is null, still shows ads.
        return !"false".equals(db.getPref(SHOW_ADS));
    }

    public Date getLastUpdatedDate() {
        return getDate(LAST_UPDATED_DATE);
    }

    public void setLastUpdatedDate(Date date) {
        setDate(LAST_UPDATED_DATE, date);
    }

    public Date getLastBackupDate() {
        return getDate(LAST_BACKUP_DATE);
    }

    public void setLastBackupDateNow() {
        // Always stamps the current time; there is no way to set an arbitrary backup date.
        setDate(LAST_BACKUP_DATE, new Date());
    }

    public boolean isBackupQueued() {
        // Only the exact string "true" counts, so an unset key means no backup is queued.
        return "true".equals(db.getPref(BACKUP_QUEUED));
    }

    public void setBackupQueued(boolean queued) {
        // Writes "false" rather than removing the key, unlike the date setters, which remove it
        // for null.
        db.setPref(BACKUP_QUEUED, Boolean.toString(queued));
    }

    public Date getLastExportedDate() {
        return getDate(LAST_EXPORTED_DATE);
    }

    public void setLastExportedDate(Date date) {
        setDate(LAST_EXPORTED_DATE, date);
    }

    public void clearLastExportedDate() {
        // Passing null through setDate stores null, removing the key, so the getter then returns
        // null.
        setDate(LAST_EXPORTED_DATE, null);
    }

    public String getLastExportSecretKey() {
        return db.getPref(LAST_EXPORT_SECRET_KEY);
    }

    public void setLastExportSecretKey(String secretKey) {
        db.setPref(LAST_EXPORT_SECRET_KEY, secretKey);
    }

    public void clearLastExportSecretKey() {
        // Same effect as setLastExportSecretKey(null).
        db.setPref(LAST_EXPORT_SECRET_KEY, null);
    }
}
