/*
 * Keeps per-user records in the SQLite table userinfos, one row per _MSSP_ID, and reads and writes
 * single named columns of it. Every access goes through openDatabase and closeDatabase, which
 * share one reference-counted connection, so nested calls such as getUserInfo inside
 * getCompleteUsers reuse the open handle. Column names are checked against a fixed allow-list
 * before use. The random fields are encrypted with SignHelper on write and decrypted on read. The
 * completeness checks work out which certificate columns are required from the APP_POLICY
 * configuration.
 */
package cn.org.bjca.signet.component.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.bean.params.AppPolicy;
import cn.org.bjca.signet.component.core.bean.params.CertPolicy;
import cn.org.bjca.signet.component.core.crypto.ConfigUtil;
import cn.org.bjca.signet.component.core.crypto.JsonUtil;
import cn.org.bjca.signet.component.core.crypto.SignHelper;
import cn.org.bjca.signet.component.core.exception.SignetException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton: getInstance builds it once, and later calls ignore their Context argument.
 */
public class UserInfoStore {
    private final UserInfoDbHelper dbHelper;

    private Set<String> certFieldNames;
    /**
     * Columns stored encrypted: updateUserInfo encrypts and getUserInfo decrypts values of these,
     * skipping empty ones.
     */
    private Set<String> randomFieldNames;
    /**
     * Every column name getUserInfo and updateUserInfo accept; for any other name a read gives ""
     * and an update does nothing.
     */
    private Set<String> allowedFieldNames;
    private Context context;

    private static UserInfoStore instance;

    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the shared handle is opened
     * when this goes from 0 to 1 and closed when it returns to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Shared handle, valid only while openCount is above zero.
     */
    private SQLiteDatabase database;

    private UserInfoStore(Context context) {
        this.dbHelper = UserInfoDbHelper.getInstance(context);
        this.context = context;
        initFieldSets();
        // Creates the userinfos table through dbHelper.onCreate when sqlite_master has no entry
        // for it, then closes this temporary handle; the counted handle is opened later on demand.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "SELECT name FROM sqlite_master WHERE type= 'table' AND name = 'userinfos'";
        Cursor cursor = db.rawQuery(sql, null);
        int count = cursor.getCount();
        if (count <= 0) {
            dbHelper.onCreate(db);
        }
        cursor.close();
        db.close();
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the Context of the first
     * call is the one kept.
     */
    public static synchronized UserInfoStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoStore(context);
        }

        return instance;
    }


    /**
     * Fills each set only when it is null or empty, so repeated calls leave existing sets
     * unchanged.
     */
    private void initFieldSets() {
        if (randomFieldNames == null || randomFieldNames.size() == 0) {
            randomFieldNames = new HashSet<>();
            randomFieldNames.add("_RSA_SIGN_RANDOM");
            randomFieldNames.add("_RSA_AUTH_RANDOM");
            randomFieldNames.add("_SM2_SIGN_RANDOM");
            randomFieldNames.add("_SM2_AUTH_RANDOM");
            randomFieldNames.add("_RANDOM_PIN");
            randomFieldNames.add("_RSA_OFFLINE_SIGN_RANDOM");
            randomFieldNames.add("_RSA_OFFLINE_AUTH_RANDOM");
            randomFieldNames.add("_SM2_OFFLINE_SIGN_RANDOM");
            randomFieldNames.add("_SM2_OFFLINE_AUTH_RANDOM");
        }

        if (certFieldNames == null || certFieldNames.size() == 0) {
            certFieldNames = new HashSet<>();
            certFieldNames.add("_RSA_SIGN_CERT");
            certFieldNames.add("_RSA_AUTH_CERT");
            certFieldNames.add("_SM2_SIGN_CERT");
            certFieldNames.add("_SM2_AUTH_CERT");
        }

        if (allowedFieldNames == null || allowedFieldNames.size() == 0) {
            allowedFieldNames = new HashSet<>();
            allowedFieldNames.add("_MSSP_ID");
            allowedFieldNames.add("_TOKEN");
            allowedFieldNames.add("_RSA_SIGN_RANDOM");
            allowedFieldNames.add("_RSA_AUTH_RANDOM");
            allowedFieldNames.add("_SM2_SIGN_RANDOM");
            allowedFieldNames.add("_SM2_AUTH_RANDOM");
            allowedFieldNames.add("_RSA_OFFLINE_SIGN_RANDOM");
            allowedFieldNames.add("_RSA_OFFLINE_AUTH_RANDOM");
            allowedFieldNames.add("_SM2_OFFLINE_SIGN_RANDOM");
            allowedFieldNames.add("_SM2_OFFLINE_AUTH_RANDOM");

            allowedFieldNames.add("_RANDOM_PIN");
            allowedFieldNames.add("_RSA_SIGN_CERT");
            allowedFieldNames.add("_RSA_AUTH_CERT");
            allowedFieldNames.add("_SM2_SIGN_CERT");
            allowedFieldNames.add("_SM2_AUTH_CERT");

            allowedFieldNames.add("_RSA_OFFLINE_SIGN_CERT");
            allowedFieldNames.add("_RSA_OFFLINE_AUTH_CERT");
            allowedFieldNames.add("_SM2_OFFLINE_SIGN_CERT");
            allowedFieldNames.add("_SM2_OFFLINE_AUTH_CERT");

            allowedFieldNames.add("_HANDWRITE_IMG");
            allowedFieldNames.add("_USER_NAME");
            allowedFieldNames.add("_ID_CARD_NUM");
            allowedFieldNames.add("_USER_PHONE");

            allowedFieldNames.add("_FINGER_IV");
            allowedFieldNames.add("_FINGER_ENC_RESULT");

            allowedFieldNames.add("_PRIVACY_READ_STATUS");
        }
    }

    /**
     * Must be paired with exactly one closeDatabase; an extra close drives the count below zero
     * and a missing one keeps the handle open. Example: open, open, close leaves the count at 1
     * and the database open.
     */
    public synchronized SQLiteDatabase openDatabase() {
        int count = openCount.incrementAndGet();
        if (count == 1) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Returns "" when id or fieldName is empty, when fieldName is not allowed, or when no row
     * matches; a NULL column comes back as null from Cursor.getString.
     */
    public String getUserInfo(String id, String fieldName) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(fieldName)) {
            return "";
        } else {
            String cacheValue = "";

            if (allowedFieldNames.contains(fieldName)) {
                SQLiteDatabase db = openDatabase();
                Cursor cursor = db.query("userinfos", new String[]{fieldName}, "_MSSP_ID =?", new String[]{id}, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        cacheValue = cursor.getString(cursor.getColumnIndex(fieldName));
                        // Empty values are returned as stored, without decryption.
                        if (randomFieldNames.contains(fieldName) && !TextUtils.isEmpty(cacheValue)) {
                            cacheValue = SignHelper.decrypt(context, cacheValue);
                        }
                    }
                } catch (Throwable e) {
                    // a failed read or decryption keeps whatever value was read so far
                } finally {
                    cursor.close();
                    // Releases the reference taken by openDatabase above.
                    closeDatabase();
                }
            }

            return cacheValue;
        }
    }

    /**
     * Removes the row for id and ignores an empty id; a database error is rethrown as
     * SignetException with the same message.
     */
    public synchronized void deleteUser(String id) throws SignetException {
        if (TextUtils.isEmpty(id)) return;
        try {
            String sql = "DELETE FROM userinfos WHERE _MSSP_ID=?";
            SQLiteDatabase db = openDatabase();
            db.execSQL(sql, new Object[]{id});
        } catch (Exception e) {
            throw new SignetException(e.getMessage());
        } finally {
            closeDatabase();
        }
    }

    /**
     * Does nothing, without error, when id or fieldName is empty or fieldName is not allowed; when
     * no row exists for id the UPDATE matches nothing and no row is created.
     */
    public synchronized void updateUserInfo(String id, String fieldName, String fieldValue) throws SignetException {
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(fieldName) && allowedFieldNames.contains(fieldName)) {
            try {
                String finalValue = fieldValue;
                if (randomFieldNames.contains(fieldName) && !TextUtils.isEmpty(finalValue)) {
                    finalValue = SignHelper.encrypt(context, finalValue);
                }
                // fieldName is spliced into the SQL, so the allow-list check above is what limits
                // it to known columns; only the value and id are bound.
                String sql = "UPDATE userinfos SET " + fieldName + " = ?  WHERE _MSSP_ID = ? ";
                SQLiteDatabase db = openDatabase();
                Object[] args = new Object[]{finalValue, id};
                db.execSQL(sql, args);
            } catch (Exception e) {
                throw new SignetException(e.getMessage());
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Maps each stored id to its _USER_NAME, keeping only ids whose policy-required certificate
     * columns are all non-empty. The getUserInfo calls in the loop open and close inside this
     * method's own open, so the handle stays open until the final closeDatabase.
     */
    public HashMap<String, String> getCompleteUsers(Context ctx) {
        HashMap<String, String> hashMap = new HashMap<>();
        Cursor cursor = openDatabase().query("userinfos", new String[]{"_MSSP_ID"}, null, null, null, null, null);

        while (cursor.moveToNext()) {
            String key = cursor.getString(cursor.getColumnIndex("_MSSP_ID"));

            boolean allExist = true;
            // APP_POLICY is reread and parsed for every row.
            String appPolicy = ConfigUtil.getValue(ctx, "APP_POLICY");
            AppPolicy policy = JsonUtil.fromJson(appPolicy, AppPolicy.class);
            List<CertPolicy> list = policy.getCertPolicys();

            Set<String> fields = new LinkedHashSet<>();

            for (CertPolicy cp : list) {
                String fieldName = "";
                String algoPolicy = cp.getAlgoPolicy();
                String signType = cp.getSignType();
                // SM2 is tested before RSA, and any signType other than AUTH (ignoring case) maps
                // to the SIGN column. Example: algoPolicy "SM2" with signType "auth" gives
                // _SM2_AUTH_CERT; a policy naming neither algorithm adds nothing.
                if (algoPolicy.contains("SM2")) {
                    if (signType.equalsIgnoreCase("AUTH")) {
                        fieldName = "_SM2_AUTH_CERT";
                    } else {
                        fieldName = "_SM2_SIGN_CERT";
                    }
                } else if (algoPolicy.contains("RSA")) {
                    if (signType.equalsIgnoreCase("AUTH")) {
                        fieldName = "_RSA_AUTH_CERT";
                    } else {
                        fieldName = "_RSA_SIGN_CERT";
                    }
                } else {
                    continue;
                }
                fields.add(fieldName);
            }

            // If no policy maps to a column, the set is empty and the user counts as complete.
            for (String fieldName : fields) {
                if (TextUtils.isEmpty(getUserInfo(key, fieldName))) {
                    allExist = false;
                    break;
                }
            }

            if (allExist) {
                String value = getUserInfo(key, "_USER_NAME");
                hashMap.put(key, value);
            }
        }
        cursor.close();
        closeDatabase();
        return hashMap;
    }

    /**
     * Closes the shared handle only when the last outstanding openDatabase is matched.
     */
    public synchronized void closeDatabase() {
        int count = openCount.decrementAndGet();
        if (count == 0) {
            database.close();
        }
    }

    /**
     * True when the table has a row for this id.
     */
    public boolean containsUser(String id) {
        if (TextUtils.isEmpty(id)) return false;
        Cursor cursor = openDatabase().query("userinfos", new String[]{"_MSSP_ID"}, "_MSSP_ID =?", new String[]{id}, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
            closeDatabase();
        }
    }

    /**
     * Inserts a row holding only id, and only when no _TOKEN is stored for it; an id that already
     * has a token is left untouched.
     */
    public synchronized void addUser(String id) throws SignetException {
        if (TextUtils.isEmpty(id)) return;
        String token = getUserInfo(id, "_TOKEN");
        if (TextUtils.isEmpty(token)) {
            try {
                String sql = "REPLACE INTO userinfos ( _MSSP_ID) values(?)";
                SQLiteDatabase db = openDatabase();
                db.execSQL(sql, new Object[]{id});
            } catch (Exception e) {
                throw new SignetException(e.getMessage());
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Scans every row of userinfos but always checks the given id, so the result is the one from
     * the last pass; with an empty table it is false even when the policy needs no certificates.
     */
    public boolean isUserComplete(String id) {
        if (TextUtils.isEmpty(id)) return false;

        boolean isComplete = false;
        Cursor cursor = openDatabase().query("userinfos", new String[]{"_MSSP_ID"}, null, null, null, null, null);

        while (cursor.moveToNext()) {

            String appPolicy = ConfigUtil.getValue(context, "APP_POLICY");
            AppPolicy policy = JsonUtil.fromJson(appPolicy, AppPolicy.class);
            List<CertPolicy> list = policy.getCertPolicys();

            Set<String> fields = new LinkedHashSet<>();

            for (CertPolicy cp : list) {
                String fieldName = "";
                String algoPolicy = cp.getAlgoPolicy();
                String signType = cp.getSignType();

                if (algoPolicy.contains("SM2")) {
                    if (signType.equalsIgnoreCase("AUTH")) {
                        fieldName = "_SM2_AUTH_CERT";
                    } else {
                        fieldName = "_SM2_SIGN_CERT";
                    }
                } else if (algoPolicy.contains("RSA")) {
                    if (signType.equalsIgnoreCase("AUTH")) {
                        fieldName = "_RSA_AUTH_CERT";
                    } else {
                        fieldName = "_RSA_SIGN_CERT";
                    }
                } else {
                    continue;
                }

                fields.add(fieldName);
            }

            boolean allExist = true;
            for (String fieldName : fields) {
                if (TextUtils.isEmpty(getUserInfo(id, fieldName))) {
                    allExist = false;
                    break;
                }
            }

            isComplete = allExist;
        }

        cursor.close();
        closeDatabase();
        return isComplete;


    }
}
