/*
 * Writes a config with enable set to false before initializing through the Unity plugin, then
 * checks that the SDK stays uninitialized and that no session id is stored. Waiting for the config
 * request means the start has finished before the asserts run.
 */
package com.ixtelin.androidsdk.core;

import com.ixtelin.apxorunityplugin.IxtelinUnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartDisabledTest {

    @Test
    public void aConfigOnDiskThatDisablesTheSdkKeepsItStopped() throws Exception {
        Backend backend = backend();
        writeConfig("enable", false);
        IxtelinUnityPlugin.getInstance().initialize("app-off", app());
        // The config is fetched last, whatever the outcome of the start.
        await("the config request", () -> !backend.received("/v2/api/config").isEmpty());
        assertFalse(sdk().isSdkInitialized());
        assertTrue(sdk().getSharedPreferenceManager().getSessionIds().isEmpty());
    }
}
