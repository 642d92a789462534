/*
 * Exercises the app's device link against the stub inverter from stubs/, run as a separate Java
 * process that connects to the app's listener. Each test starts a fresh stub and activity, sends
 * SearchInv through the bridge, then waits for javascript: calls that PageShadow records and
 * parses their JSON; afterwards the device server is stopped and the stub killed.
 */
package app.sto.asagao;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The app's listener with the inverter stand-in from stubs/ run as a process. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class DeviceLinkTest {
    private MainActivity activity;
    private Process inverter;

    /**
     * Runs the stub as a single-file program with this JDK, pointed at the device.host property on
     * port 8080, and discards its output.
     */
    private static Process startInverter() throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/InverterDevice.java",
                System.getProperty("device.host"), "8080").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static JSONObject json(String script) throws Exception {
        assertNotNull("no call reached the page", script);
        // A call reads like getInvData('{...}'), so the JSON lies between the first (' and the
        // last '); the assertion above gives a message where substring on null would throw a
        // NullPointerException.
        return new JSONObject(script.substring(script.indexOf("('") + 2, script.lastIndexOf("')")));
    }

    @Before
    public void searchInverter() throws Exception {
        // scripts is static, so calls left over from an earlier test must be cleared first.
        PageShadow.scripts.clear();
        inverter = startInverter();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageShadow.call(activity, "SearchInv");
    }

    @After
    public void stop() throws Exception {
        // devser is private, hence the reflection; the server's bend flag is set and join waits up
        // to five seconds before the stub process is destroyed and reaped.
        Field field = MainActivity.class.getDeclaredField("devser");
        field.setAccessible(true);
        DeviceServer server = (DeviceServer) field.get(activity);
        server.bend = true;
        server.join(5000);
        inverter.destroy();
        inverter.waitFor();
    }

    @Test
    public void statusReachesThePageDecoded() throws Exception {
        JSONObject status = json(PageShadow.await("getInvData(", 15000));
        assertEquals("INV1000-A0012345", status.getString("sn"));
        assertEquals("200V/220V/230V/240V", status.getString("style"));
        assertEquals("1000W", status.getString("mode"));
        assertEquals("0-2", status.getString("alarm"));
        assertEquals("", status.getString("error"));
        assertEquals("1.01", status.getString("dspver"));
        // Stub registers 5300, -100 and -500 must arrive as 53.00, -10.0 and -50.0, so both the
        // sign and each register's scale are checked.
        assertEquals(53.0, status.getDouble("batvol"), 0);
        assertEquals(-10.0, status.getDouble("batcur"), 0);
        assertEquals(-50.0, status.getDouble("outputpower"), 0);
        assertEquals(49.99, status.getDouble("invfre"), 0);
    }

    @Test
    public void settingsReachThePageOnlyWhenChanged() throws Exception {
        JSONObject first = json(PageShadow.await("getSetData1(", 15000));
        assertEquals(first.toString(), json(PageShadow.await("getSetData2(", 1000)).toString());
        assertEquals(1, first.getInt("sacoutput"));
        assertEquals(0, first.getInt("slamp"));
        assertEquals(30, first.getInt("sacoutwaittime"));
        assertEquals(230, first.getInt("sinvvol"));
        assertEquals(50, first.getInt("sinvfre"));
        // With the stub's settings unchanged, no further getSetData1 may come within two seconds.
        assertNull(PageShadow.await("getSetData1(", 2000));
    }

    @Test
    public void writeIsEchoedAndShownOnTheNextPoll() throws Exception {
        assertEquals(0, json(PageShadow.await("getSetData1(", 15000)).getInt("slamp"));
        // Register 3072 holds slamp, 0 in the stub; the stub echoes the write frame, which both
        // callbacks report as success before the next poll shows 1.
        PageShadow.call(activity, "setValue", "3072", "1");
        assertEquals("setSuccess1('success')", PageShadow.await("setSuccess1(", 5000));
        assertEquals("setSuccess2('success')", PageShadow.await("setSuccess2(", 1000));
        assertEquals(1, json(PageShadow.await("getSetData1(", 5000)).getInt("slamp"));

        // 3090 is outside the stub's table 3000..3082, so its exception reply yields 'error' on
        // both callbacks.
        PageShadow.call(activity, "setValue", "3090", "1");
        assertEquals("setSuccess1('error')", PageShadow.await("setSuccess1(", 5000));
        assertEquals("setSuccess2('error')", PageShadow.await("setSuccess2(", 1000));
    }

    @Test
    public void linkComesBackAfterADropAndANewSearch() throws Exception {
        assertNotNull(PageShadow.await("getInvData(", 15000));
        inverter.destroy();
        inverter.waitFor();
        // No call starts with none, so this only runs the looper for 1.5 s while the app sees the
        // closed connection.
        PageShadow.await("none", 1500);  // the app sees the drop meanwhile
        PageShadow.scripts.clear();
        inverter = startInverter();
        assertNotNull(PageShadow.await("getInvData(", 15000));

        PageShadow.call(activity, "SearchInv");
        PageShadow.await("none", 100);
        PageShadow.scripts.clear();
        assertNotNull(PageShadow.await("getInvData(", 15000));
    }
}
