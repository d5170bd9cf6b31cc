/*
 * Writes rows through DatabaseManager.requestDataBase, which takes a request number and an
 * argument: an EntryBase to store, a where-clause for a listing, or a key for a removal. The tests
 * then read the rows back with a listing request. A listing returns each row as a map from column
 * name to string value, including the generated _id.
 */
package com.jaltato.thinkwarecloud.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.network.entry.EntryBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * Every notification gets the same type and new flag; only the title and the model vary.
     */
    private static EntryBase notification(String title, String model) {
        EntryBase entry = new EntryBase();
        entry.setValue("type", "00");
        entry.setValue("title", title);
        entry.setValue("blackbox_model", model);
        entry.setValue("is_new", "Y");
        return entry;
    }

    @Test
    public void notificationsAreStoredListedNewestFirstAndDeleted() {
        DatabaseManager db = DatabaseManager.getSingleton(DashcamApplication.getContext());
        db.requestDataBase(301, notification("first", "M1"));
        db.requestDataBase(301, notification("second", "F200"));
        db.requestDataBase(301, notification("third", "M1"));

        // A null argument lists every row, newest insert first, so "third" is at index 0 and
        // "first" at index 2.
        ArrayList<HashMap<String, String>> rows = db.requestDataBase(500, null);
        assertEquals(3, rows.size());
        assertEquals("third", rows.get(0).get("title"));
        assertEquals("first", rows.get(2).get("title"));

        // The string acts as a where-clause: "first" and "third" match M1.
        ArrayList<HashMap<String, String>> m1 = db.requestDataBase(500, "blackbox_model == 'M1'");
        assertEquals(2, m1.size());

        // Removes "second" by its _id, leaving "third" then "first".
        db.requestDataBase(600, rows.get(1).get("_id"));
        rows = db.requestDataBase(500, null);
        assertEquals(2, rows.size());
        assertEquals("third", rows.get(0).get("title"));
        assertEquals("first", rows.get(1).get("title"));

        // "ALL" empties the table.
        db.requestDataBase(600, "ALL");
        assertTrue(db.requestDataBase(500, null).isEmpty());
    }

    @Test
    public void firmwareRowsAreInsertedUpdatedByNameAndDeletedByModel() {
        DatabaseManager db = DatabaseManager.getSingleton(DashcamApplication.getContext());
        EntryBase firmware = new EntryBase();
        firmware.setValue("name", "M1");
        firmware.setValue("version", "1.0.0");
        firmware.setValue("local_id", "3");
        db.requestDataBase(302, firmware);

        // The same entry is changed and sent again. The update matches it by name, so one row
        // remains, with the new version and the local_id kept.
        firmware.setValue("version", "1.1.0");
        db.requestDataBase(401, firmware);
        ArrayList<HashMap<String, String>> rows = db.requestDataBase(501, "name == 'M1'");
        assertEquals(1, rows.size());
        assertEquals("1.1.0", rows.get(0).get("version"));
        assertEquals("3", rows.get(0).get("local_id"));

        // This removal takes the model name.
        db.requestDataBase(601, "M1");
        assertTrue(db.requestDataBase(501, "name == 'M1'").isEmpty());
    }
}
