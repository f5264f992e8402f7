/*
 * Creates the local SQLite table behind the stored user data. It is a process-wide singleton built
 * on the application context, and it creates the table once, on first open of database version 1.
 */
package cn.org.bjca.signet.component.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The userinfos table: one row per user, keyed by _MSSP_ID, with a text column for each field
 * that UserInfoStore allows.
 */
public class UserInfoDbHelper extends SQLiteOpenHelper {

    /**
     * These 25 names become the TEXT columns in this order. onCreate runs only when the file is
     * first created, so a name added here does not reach an existing database.
     */
    private static final String[] COLUMNS = {"_TOKEN",
            "_RSA_SIGN_RANDOM", "_RSA_AUTH_RANDOM", "_SM2_SIGN_RANDOM", "_SM2_AUTH_RANDOM",
            "_RSA_OFFLINE_SIGN_RANDOM", "_RSA_OFFLINE_AUTH_RANDOM", "_SM2_OFFLINE_SIGN_RANDOM", "_SM2_OFFLINE_AUTH_RANDOM",
            "_RANDOM_PIN", "_RSA_SIGN_CERT", "_RSA_AUTH_CERT", "_SM2_SIGN_CERT", "_SM2_AUTH_CERT",
            "_RSA_OFFLINE_SIGN_CERT", "_RSA_OFFLINE_AUTH_CERT", "_SM2_OFFLINE_SIGN_CERT", "_SM2_OFFLINE_AUTH_CERT",
            "_HANDWRITE_IMG", "_USER_NAME", "_ID_CARD_NUM", "_USER_PHONE", "_FINGER_IV", "_FINGER_ENC_RESULT",
            "_PRIVACY_READ_STATUS"};

    /**
     * Holds the application context rather than an Activity, so the singleton does not keep a
     * screen alive.
     */
    private static UserInfoDbHelper instance;

    private UserInfoDbHelper(Context context) {
        super(context, "signet_userinfos.db", null, 1);
    }

    /**
     * Synchronized so that two threads calling at once cannot create two helpers on the same file.
     */
    public static synchronized UserInfoDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds "CREATE TABLE IF NOT EXISTS userinfos (_MSSP_ID TEXT PRIMARY KEY, _TOKEN TEXT, …,
        // _PRIVACY_READ_STATUS TEXT)", with one primary key and 25 text columns.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS userinfos (_MSSP_ID TEXT PRIMARY KEY");
        for (String column : COLUMNS) {
            sql.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
