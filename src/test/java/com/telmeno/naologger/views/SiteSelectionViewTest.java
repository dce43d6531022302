package com.telmeno.naologger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.telmeno.naologger.AppTestSupport;
import com.telmeno.models.NaoApplication;

import app.meltera.SiteHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing a site, its API key and a mode opens MainView; MainView's results lead back or out. */
@RunWith(RobolectricTestRunner.class)
public class SiteSelectionViewTest {

    @Test
    public void secondSiteWithKeyAndModeOpensMainView() throws Exception {
        MainView main = AppTestSupport.openMainView(1, "Harbour production", "Graph Edit");

        assertFalse(main.isFinishing());
        assertEquals("Harbour Office", SiteHolder.getInstance().getCurrentSite().getStorageKey());
        assertEquals("Harbour production", NaoApplication.current.getName());
        assertEquals("Graph Edit", main.getCurrentMode());
        assertEquals("BETA", AppTestSupport.mainViewIntent.getStringExtra("ENVIRONMENT"));
        assertNotNull(main.getController());
        assertNotNull(main.getController().getBeaconManager().getView());
    }
}
