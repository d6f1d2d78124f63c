/*
 * Checks that user attributes set through the plugin win over an older stored value and reach the
 * backend. A team stored in an older user database is replaced by the team the player sets. Of two
 * identifiers, the one set last is kept. Both values then appear in the first uploaded chunk's
 * user_attributes.
 */
package com.ixtelin.androidsdk.core;

import android.database.sqlite.SQLiteDatabase;

import com.ixtelin.androidsdk.core.datahandler.databases.UserInfoDatabase;
import com.ixtelin.apxorunityplugin.IxtelinUnityPlugin;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserAttributesTest {

    @Test
    public void userAttributesAreStoredAndUploaded() throws Exception {
        Backend backend = backend();
        // The older user database holds a team that the player changes below.
        File legacy = new File(app().getApplicationInfo().dataDir, "ApxUserDatabases/ApxUserDB");
        legacy.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        // Builds the older table layout, filling only the data column with a JSON object that
        // holds the team.
        old.execSQL("CREATE TABLE user (cid text, name text, data text, email text, aqs text, phone text, token text)");
        old.execSQL("INSERT INTO user (data) VALUES ('{\"team\":\"blue\"}')");
        old.close();
        start("app-user");
        // Two identifiers are set around the custom info, and only the later one, player-8, is
        // expected to remain.
        IxtelinUnityPlugin.getInstance().setUserIdentifier("player-7");
        HashMap<String, String> info = new HashMap<>();
        info.put("team", "red");
        IxtelinUnityPlugin.getInstance().setUserCustomInfo(info);
        IxtelinUnityPlugin.getInstance().setUserIdentifier("player-8");
        // Waits until the user attribute table holds exactly two keys, custom_user_id and team,
        // and the id is player-8. The table is read twice, and each read closes the database.
        await("the attributes", () -> read(new UserInfoDatabase(app(), "user_info.db"),
                db -> db.getAttributesFromTable("user_attr")).length() == 2
                && "player-8".equals(read(new UserInfoDatabase(app(), "user_info.db"),
                db -> db.getAttributesFromTable("user_attr")).optString("custom_user_id")));

        // Logs events so that a chunk is posted, then checks the first chunk the backend received.
        logEvents(30, "tap");
        await("the uploaded chunk", () -> !backend.chunks().isEmpty());
        JSONObject user = backend.chunks().get(0).getJSONObject("chunk_details").getJSONObject("user_attributes");
        assertEquals("player-8", user.getString("custom_user_id"));
        assertEquals("red", user.getString("team"));
    }
}
