/*
 * Checks ConnectionHistoryManager's two lists: connection history and dashcams awaiting location
 * terms. Checking a uuid again moves it to the front instead of adding a duplicate. Callers get
 * their own copy of the list. Deleting from the history leaves the terms list as it was.
 */
package com.jaltato.thinkwarecloud.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltato.thinkwarecloud.DashcamApplication;
import com.jaltato.thinkwarecloud.common.ConnectionHistoryManager;
import com.jaltato.thinkwarecloud.network.entry.ConnectionHistoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The dashcams waiting for registration or for their location terms, as MainActivity reads them. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHistoryManagerTest {

    @Test
    public void keepsNewestFirstAndForgetsByUuid() {
        ConnectionHistoryManager manager = ConnectionHistoryManager.getInstance(DashcamApplication.getContext());
        manager.checkConnectionHistory("A-1", "F800PRO");
        manager.checkConnectionHistory("B-2", "U1000");
        // A-1 is checked again, yet the list stays at two with A-1 latest and B-2 second.
        manager.checkConnectionHistory("A-1", "F800PRO");
        assertEquals("A-1", manager.getLatestModel().getValue("model_uuid"));

        ArrayList<ConnectionHistoryEntry> history = manager.getConnectionHistoryList();
        assertEquals(2, history.size());
        assertEquals("U1000", history.get(1).getValue("model_name"));
        // Removing from the returned list leaves the manager's count at two.
        history.remove(0);
        assertEquals("a caller's list is its own", 2, manager.getConnectionHistoryList().size());

        // Kept apart from history: after both history uuids are deleted, getLatestModel is null
        // but C-3 is still listed.
        manager.checkWifiConnectedTerms("C-3", "M1");
        manager.deleteConnectionHistory("A-1");
        manager.deleteConnectionHistory("B-2");
        assertNull(manager.getLatestModel());
        assertEquals("C-3", manager.getWifiConnectedTermsList().get(0).getValue("model_uuid"));
        manager.deleteWifiConnectedTerms("C-3");
        assertTrue(manager.getWifiConnectedTermsList().isEmpty());
    }
}
