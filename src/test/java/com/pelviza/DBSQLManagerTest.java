/*
 * Exercises DBSQLManager's two tables on the Robolectric application database, using only its
 * public calls. Game key rows are grouped by a type string and updated by label within one type.
 * Auto-key rows are grouped by a config style, replaced per view tag and deleted by tag. Each test
 * writes its own rows, then reads them back through the query methods.
 */
package com.pelviza;

import static org.junit.Assert.*;

import com.pelviza.db.AutoKeyboardData;
import com.pelviza.db.DBSQLManager;
import com.pelviza.db.GameKeyInfoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBSQLManagerTest {

    private final DBSQLManager db = DBSQLManager.getDBManager(RuntimeEnvironment.getApplication());

    private static GameKeyInfoData game(String label, String type, int x) {
        GameKeyInfoData d = new GameKeyInfoData();
        d.label = label;
        d.type = type;
        d.getX = x;
        d.scaleX = "1.0";
        return d;
    }

    private static AutoKeyboardData auto(String tag, String config, int code) {
        AutoKeyboardData d = new AutoKeyboardData();
        d.viewTag = tag;
        d.config = config;
        d.keyType = "nor";
        d.keyCode = code;
        return d;
    }

    @Test
    public void gameKeysAreKeptByTypeAndUpdatedByLabel() {
        db.insertGameInfo(Arrays.asList(game("a", "common", 1), game("b", "common", 2), game("a", "deskCommon", 3)));
        // Only the common row labelled a moves to 40. The deskCommon row with the same label keeps
        // 3, so updates are scoped to the type argument.
        db.updateGameKey(game("a", "common", 40), "common");
        List<GameKeyInfoData> common = db.queryGameView("common");
        assertEquals(2, common.size());
        assertEquals(40, common.get(0).getX);
        assertEquals(2, common.get(1).getX);
        assertEquals(3, db.queryGameView("deskCommon").get(0).getX);
        // A type with no rows gives an empty list rather than null.
        assertTrue(db.queryGameView("old").isEmpty());
    }

    @Test
    public void autoKeysAreKeptByStyleOncePerTagAndDeletedByTag() {
        db.insertAutoKey(Arrays.asList(auto("k1", "1", 17), auto("k2", "1", 30), auto("k3", "2", 31)));
        // Inserting tag k1 again still leaves two rows in style 1. The first of them carries
        // keyCode 32 from this second insert.
        db.insertAutoKey(Arrays.asList(auto("k1", "1", 32)));
        List<AutoKeyboardData> style1 = db.queryAutoKeyByConfig("1");
        assertEquals(2, style1.size());
        assertEquals(32, style1.get(0).keyCode);
        db.deleteAutoKeyByTag("k2");
        assertEquals(1, db.queryAutoKeyByConfig("1").size());
        // Deleting k2 shrinks style 1 to one row and leaves style 2 untouched.
        assertEquals(1, db.queryAutoKeyByConfig("2").size());
    }
}
