/*
 * Keeps key layouts in the SQLite file keys.db through one shared helper. game_key rows are
 * GameKeyInfoData positions grouped by a type string, read by queryGameView and written in bulk or
 * per label; auto_key rows are AutoKeyboardData, read by config, upserted by viewTag and deleted
 * by tag. gameValues and autoValues map each field to its same-named column, except label, stored
 * in labe. Those maps, the read loops and the CREATE TABLE statements must name the same columns,
 * because each read looks a column up with getColumnIndexOrThrow and fails if it is missing.
 */
package com.pelviza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved gamepad layouts (game_key) and macro keys (auto_key).
 */
public class DBSQLManager extends SQLiteOpenHelper {

    private static final String TAG = "DBSQLManager";
    private static final String DB_NAME = "keys.db";
    private static final String GAME_KEY = "game_key";
    private static final String AUTO_KEY = "auto_key";

    /**
     * The single helper, replaced only when a different application context is passed in.
     */
    private static DBSQLManager manager;
    private final Context appContext;

    private DBSQLManager(Context appContext) {
        super(appContext, DB_NAME, null, 1);
        this.appContext = appContext;
    }

    /** One helper per application. */
    public static synchronized DBSQLManager getDBManager(Context context) {
        // The application context is kept, not the caller's, so the helper never holds an
        // activity.
        Context app = context.getApplicationContext();
        if (manager == null || manager.appContext != app) {
            manager = new DBSQLManager(app);
        }
        return manager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // game_key has no unique constraint, so insertGameInfo can add a second row with the same
        // label and type.
        db.execSQL("CREATE TABLE " + GAME_KEY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, labe TEXT, type TEXT,"
                + " getX INTEGER, getY INTEGER, leftPos INTEGER, topPos INTEGER, rightPos INTEGER, bottomPos INTEGER,"
                + " scaleX TEXT, scaleY TEXT, visible INTEGER)");
        // viewTag is UNIQUE, so inserting a stored tag again would fail; insertAutoKey updates
        // first for that reason.
        db.execSQL("CREATE TABLE " + AUTO_KEY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, viewTag TEXT UNIQUE, config TEXT,"
                + " keyType TEXT, keyCode INTEGER, keyLabel TEXT, alignLeft INTEGER, alignTop INTEGER, leftPos INTEGER,"
                + " topPos INTEGER, rightPos INTEGER, bottomPos INTEGER, scaleW TEXT, scaleH TEXT, mouseSpeed REAL,"
                + " sensorSpeedX INTEGER, sensorSpeedY INTEGER, dirT TEXT, dirB TEXT, dirL TEXT, dirR TEXT,"
                + " dirTCode INTEGER, dirBCode INTEGER, dirLCode INTEGER, dirRCode INTEGER)");
    }

    /**
     * Empty: with version 1 fixed in the constructor it is never reached, and tables keep their
     * columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<GameKeyInfoData> queryGameView(String type) {
        ArrayList<GameKeyInfoData> list = new ArrayList<>();
        // The type is bound as an argument and matched literally; rows come back oldest first by
        // _id.
        Cursor c = getReadableDatabase().query(GAME_KEY, null, "type = ?", new String[]{type}, null, null, "_id");
        // An unknown type yields an empty list, which RemoteInputActivity treats as no saved
        // layout.
        while (c.moveToNext()) {
            GameKeyInfoData d = new GameKeyInfoData();
            d.label = c.getString(c.getColumnIndexOrThrow("labe"));
            d.type = c.getString(c.getColumnIndexOrThrow("type"));
            d.getX = c.getInt(c.getColumnIndexOrThrow("getX"));
            d.getY = c.getInt(c.getColumnIndexOrThrow("getY"));
            d.leftPos = c.getInt(c.getColumnIndexOrThrow("leftPos"));
            d.topPos = c.getInt(c.getColumnIndexOrThrow("topPos"));
            d.rightPos = c.getInt(c.getColumnIndexOrThrow("rightPos"));
            d.bottomPos = c.getInt(c.getColumnIndexOrThrow("bottomPos"));
            d.scaleX = c.getString(c.getColumnIndexOrThrow("scaleX"));
            d.scaleY = c.getString(c.getColumnIndexOrThrow("scaleY"));
            d.visible = c.getInt(c.getColumnIndexOrThrow("visible"));
            list.add(d);
        }
        c.close();
        return list;
    }

    public void insertGameInfo(List<GameKeyInfoData> list) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole list: if an exception leaves the loop,
        // setTransactionSuccessful is skipped and endTransaction rolls every insert back.
        db.beginTransaction();
        try {
            for (GameKeyInfoData d : list) {
                db.insert(GAME_KEY, null, gameValues(d));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the row with the data's label in the given layout type.
     */
    public void updateGameKey(GameKeyInfoData data, String type) {
        ContentValues v = gameValues(data);
        // gameValues also carries the data's own type; it is overwritten so the row stays in the
        // layout it was matched in.
        v.put("type", type);
        // Matches label and type, so every duplicate row is rewritten; "rows 0" in the log means
        // no row matched and none was added.
        int n = getWritableDatabase().update(GAME_KEY, v, "labe = ? AND type = ?", new String[]{data.label, type});
        Log.i(TAG, "updateGameKey " + data.label + " " + type + " rows " + n);
    }

    public ArrayList<AutoKeyboardData> queryAutoKeyByConfig(String config) {
        ArrayList<AutoKeyboardData> list = new ArrayList<>();
        // Rows with the given config, oldest first; an unknown config gives an empty list.
        Cursor c = getReadableDatabase().query(AUTO_KEY, null, "config = ?", new String[]{config}, null, null, "_id");
        while (c.moveToNext()) {
            AutoKeyboardData d = new AutoKeyboardData();
            d.viewTag = c.getString(c.getColumnIndexOrThrow("viewTag"));
            d.config = c.getString(c.getColumnIndexOrThrow("config"));
            d.keyType = c.getString(c.getColumnIndexOrThrow("keyType"));
            d.keyCode = c.getInt(c.getColumnIndexOrThrow("keyCode"));
            d.keyLabel = c.getString(c.getColumnIndexOrThrow("keyLabel"));
            d.alignLeft = c.getInt(c.getColumnIndexOrThrow("alignLeft"));
            d.alignTop = c.getInt(c.getColumnIndexOrThrow("alignTop"));
            d.leftPos = c.getInt(c.getColumnIndexOrThrow("leftPos"));
            d.topPos = c.getInt(c.getColumnIndexOrThrow("topPos"));
            d.rightPos = c.getInt(c.getColumnIndexOrThrow("rightPos"));
            d.bottomPos = c.getInt(c.getColumnIndexOrThrow("bottomPos"));
            d.scaleW = c.getString(c.getColumnIndexOrThrow("scaleW"));
            d.scaleH = c.getString(c.getColumnIndexOrThrow("scaleH"));
            // mouseSpeed is the one REAL column, read back as a float.
            d.mouseSpeed = c.getFloat(c.getColumnIndexOrThrow("mouseSpeed"));
            d.sensorSpeedX = c.getInt(c.getColumnIndexOrThrow("sensorSpeedX"));
            d.sensorSpeedY = c.getInt(c.getColumnIndexOrThrow("sensorSpeedY"));
            d.dirT = c.getString(c.getColumnIndexOrThrow("dirT"));
            d.dirB = c.getString(c.getColumnIndexOrThrow("dirB"));
            d.dirL = c.getString(c.getColumnIndexOrThrow("dirL"));
            d.dirR = c.getString(c.getColumnIndexOrThrow("dirR"));
            d.dirTCode = c.getInt(c.getColumnIndexOrThrow("dirTCode"));
            d.dirBCode = c.getInt(c.getColumnIndexOrThrow("dirBCode"));
            d.dirLCode = c.getInt(c.getColumnIndexOrThrow("dirLCode"));
            d.dirRCode = c.getInt(c.getColumnIndexOrThrow("dirRCode"));
            list.add(d);
        }
        c.close();
        return list;
    }

    /**
     * Saves each key; a key whose tag is already stored has its row rewritten instead of a second
     * row being added.
     */
    public void insertAutoKey(List<AutoKeyboardData> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (AutoKeyboardData d : list) {
                ContentValues v = autoValues(d);
                // Upsert: a stored tag such as "k1" updates one row and skips the insert; a new
                // tag updates zero rows and is inserted.
                if (db.update(AUTO_KEY, v, "viewTag = ?", new String[]{d.viewTag}) == 0) {
                    db.insert(AUTO_KEY, null, v);
                }
            }
            // Commits only when every key was written; an exception before this line rolls the
            // whole batch back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAutoKeyByTag(String tag) {
        // With the UNIQUE column this deletes at most one row; an unknown tag deletes nothing.
        getWritableDatabase().delete(AUTO_KEY, "viewTag = ?", new String[]{tag});
    }

    /**
     * One key per game_key column, with label written to labe.
     */
    private static ContentValues gameValues(GameKeyInfoData d) {
        ContentValues v = new ContentValues();
        v.put("labe", d.label);
        v.put("type", d.type);
        v.put("getX", d.getX);
        v.put("getY", d.getY);
        v.put("leftPos", d.leftPos);
        v.put("topPos", d.topPos);
        v.put("rightPos", d.rightPos);
        v.put("bottomPos", d.bottomPos);
        v.put("scaleX", d.scaleX);
        v.put("scaleY", d.scaleY);
        v.put("visible", d.visible);
        return v;
    }

    private static ContentValues autoValues(AutoKeyboardData d) {
        // The same column set as auto_key; insertAutoKey uses these values for both its update and
        // its insert.
        ContentValues v = new ContentValues();
        v.put("viewTag", d.viewTag);
        v.put("config", d.config);
        v.put("keyType", d.keyType);
        v.put("keyCode", d.keyCode);
        v.put("keyLabel", d.keyLabel);
        v.put("alignLeft", d.alignLeft);
        v.put("alignTop", d.alignTop);
        v.put("leftPos", d.leftPos);
        v.put("topPos", d.topPos);
        v.put("rightPos", d.rightPos);
        v.put("bottomPos", d.bottomPos);
        v.put("scaleW", d.scaleW);
        v.put("scaleH", d.scaleH);
        v.put("mouseSpeed", d.mouseSpeed);
        v.put("sensorSpeedX", d.sensorSpeedX);
        v.put("sensorSpeedY", d.sensorSpeedY);
        v.put("dirT", d.dirT);
        v.put("dirB", d.dirB);
        v.put("dirL", d.dirL);
        v.put("dirR", d.dirR);
        v.put("dirTCode", d.dirTCode);
        v.put("dirBCode", d.dirBCode);
        v.put("dirLCode", d.dirLCode);
        v.put("dirRCode", d.dirRCode);
        return v;
    }
}
