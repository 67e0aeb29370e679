/*
 * Drives the proxy hub screens through TestWorld against two loopback ports. One port is held open
 * by a ServerSocket; the other is freed right after binding, so a connect to it is expected to
 * fail. world() queues the config, own-IP and report answers every test starts from. Each test
 * then adds the node list, credential answers or offers it needs, launches the activity and clicks
 * rows by their text. The checks cover which countries, tiers and offers are shown, the reports
 * sent per checked node, which ProxyInfo ends up current, and that the Refresh row still sends a
 * config request at the end.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.TestWorld.click;
import static org.telegram.messenger.TestWorld.dialog;
import static org.telegram.messenger.TestWorld.obj;
import static org.telegram.messenger.TestWorld.tap;
import static org.telegram.messenger.TestWorld.texts;
import static org.telegram.ui.ModulesTest.answers;
import static org.telegram.ui.ModulesTest.root;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.TestWorld;
import org.telegram.messenger.WangpaiProxyHub;

/** The proxy hub and the dedicated proxy offers, against proxies on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    /**
     * Exact text of the Singapore row, escaped characters and double space included; clicks and
     * asserts match it as a whole.
     */
    private static final String SINGAPORE = "\uD83C\uDDF8\uD83C\uDDEC  Singapore";
    /**
     * Listening socket on an ephemeral loopback port; nodes pointed at it count as reachable. It
     * is opened before each test and closed after it.
     */
    private ServerSocket live;
    /**
     * Port of a socket that proxies() closes again at once, so nothing listens there and a check
     * against it is expected to fail.
     */
    private int dead;

    @Before
    public void proxies() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 50, bound to loopback only.
        live = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Try-with-resources closes this socket as soon as its port is read, leaving that port
        // unanswered.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            dead = closed.getLocalPort();
        }
    }

    @After
    public void close() throws Exception {
        live.close();
    }

    private TestWorld world() {
        // Ten days ahead in milliseconds (86_400_000 per day), so ip1 still has time left while
        // ip3's expires_at of 1000 lies long past.
        long future = System.currentTimeMillis() + 86_400_000L * 10;
        // Config: SG comes lower-case with 2 free lines, JP has 0 free lines, XYZ is a code the
        // screen should leave out, premium is unlocked and the dedicated price exists only for SG.
        // Own IPs: ip1 in SG with time left, ip2 in JP with expires_at 0, ip3 in JP already past,
        // and one purchase in ip1's history.
        return new TestWorld()
                .ok("wpx_proxy_hub_config", obj("{\"tiers\":[{\"id\":\"free\"},{\"id\":\"premium\",\"locked\":false}],"
                        + "\"countries\":[{\"code\":\"sg\",\"free\":2,\"premium\":3},{\"code\":\"JP\",\"free\":0,\"premium\":1},{\"code\":\"XYZ\",\"free\":5}],"
                        + "\"dedicated\":{\"from\":{\"SG\":{\"amount\":\"9.99\"}}},\"ace\":{\"enabled\":false}}"))
                .ok("wpx_proxy_hub_my_ips", obj("{\"ips\":[{\"id\":\"ip1\",\"country\":\"SG\",\"status\":\"active\",\"expires_at\":" + future
                        + ",\"masked_ip\":\"10.1.*.*\",\"days_left\":10},{\"id\":\"ip2\",\"country\":\"JP\",\"status\":\"active\",\"expires_at\":0},"
                        + "{\"id\":\"ip3\",\"country\":\"JP\",\"status\":\"active\",\"expires_at\":1000}],"
                        + "\"history\":[{\"ip_id\":\"ip1\",\"at\":1765000000000,\"kind\":\"purchase\",\"amount\":\"9.99\"}]}"))
                .ok("wpx_proxy_hub_report", obj("{}"));
    }

    @Test
    public void nodeSearchChecksConnectsFastestAndDisconnects() {
        // Four nodes: n1 on the dead port, then n2 (mtproto with a secret), n3 (http) and n4
        // (socks5) on the live port.
        TestWorld world = world().ok("wpx_proxy_hub_nodes", obj("{\"items\":["
                + "{\"id\":\"n1\",\"proto\":\"socks5\",\"host\":\"127.0.0.1\",\"port\":" + dead + ",\"label\":\"SG 1\"},"
                + "{\"id\":\"n2\",\"proto\":\"mtproto\",\"host\":\"127.0.0.1\",\"port\":" + live.getLocalPort() + ",\"secret\":\"ee01\",\"label\":\"SG 2\"},"
                + "{\"id\":\"n3\",\"proto\":\"http\",\"host\":\"127.0.0.1\",\"port\":" + live.getLocalPort() + "},"
                + "{\"id\":\"n4\",\"proto\":\"socks5\",\"host\":\"127.0.0.1\",\"port\":" + live.getLocalPort() + "}]}"));
        LaunchActivity activity = world.launch();
        click(root(activity), "Proxy hub");
        String shown = texts(root(activity));
        // The free tier is selected, SG shows its free count of 2, and JP shows its 0.
        assertTrue(shown, shown.contains("✓ Free") && shown.contains(SINGAPORE + "\n2 lines") && shown.contains("0 lines"));
        // XYZ is dropped, and no premium routes are listed while the free tier is selected.
        assertFalse(shown.contains("XYZ") || shown.contains("Premium routes"));
        click(root(activity), SINGAPORE);
        List<String> reports = TestWorld.calls("wpx_proxy_hub_report");
        // Reports come in list order: n1 failed with 0 ms, then n2 succeeded.
        assertTrue(reports.get(0), reports.get(0).startsWith("{\"node_id\":\"n1\",\"ok\":false,\"ms\":0"));
        assertTrue(reports.get(1).startsWith("{\"node_id\":\"n2\",\"ok\":true"));
        // Four reports in all, one for each node.
        assertEquals(3, reports.size() - 1);
        SharedConfig.ProxyInfo current = SharedConfig.currentProxy;
        // The connection lands on n2: the live port and n2's secret, marked as a hub proxy with
        // n2's label.
        assertEquals(live.getLocalPort(), current.port);
        assertEquals("ee01", current.secret);
        assertTrue(WangpaiProxyHub.isHub(current));
        assertEquals("SG 2", WangpaiProxyHub.label(current));
        assertTrue(texts(root(activity)).contains("Connected"));
        tap(root(activity), "Refresh");
        click(root(activity), "Disconnect");
        assertNull(SharedConfig.currentProxy);
        // Disconnecting clears currentProxy and also drops the hub mark and label from the
        // ProxyInfo that was current.
        assertFalse(WangpaiProxyHub.isHub(current));
        assertEquals("", WangpaiProxyHub.label(current));
        assertFalse(texts(root(activity)).contains("Connected"));
        assertRefreshes(activity);
    }

    /** The refresh row still sends a config request: no earlier one is left loading. */
    private static void assertRefreshes(LaunchActivity activity) {
        // Counts are compared, not absolute numbers, because earlier steps of the calling test
        // already sent config requests.
        int before = TestWorld.calls("wpx_proxy_hub_config").size();
        click(root(activity), "Refresh");
        assertEquals(before + 1, TestWorld.calls("wpx_proxy_hub_config").size());
    }

    @Test
    public void dedicatedIpFailsOverToAnotherAndShowsDetails() {
        // Credential answers in call order: IP_NOT_READY, then the dead port, then the live port
        // with a username and password.
        TestWorld world = world().put("wpx.wpx_proxy_hub_ip_credentials", answers("{\"ok\":false,\"error\":\"IP_NOT_READY\"}",
                "{\"ok\":true,\"result\":{\"proto\":\"socks5\",\"host\":\"127.0.0.1\",\"port\":" + dead + "}}",
                "{\"ok\":true,\"result\":{\"proto\":\"socks5\",\"host\":\"127.0.0.1\",\"port\":" + live.getLocalPort() + ",\"username\":\"u\",\"password\":\"p\"}}"));
        LaunchActivity activity = world.launch();
        click(root(activity), "Proxy hub");
        click(root(activity), "Premium");
        String shown = texts(root(activity));
        // On the premium tier, the dedicated price comes from the config's SG entry, and the
        // own-IP list is shown.
        assertTrue(shown, shown.contains("Dedicated IP from $9.99") && shown.contains("My dedicated IPs"));
        // ip1's masked address is listed ahead of an expired entry, and its days_left of 10 reads
        // as "10 days left".
        assertTrue(shown, shown.indexOf("10.1.*.*") < shown.indexOf("Expired") && shown.contains("10 days left"));
        click(root(activity), "Details");
        // ip1's history shows kind and amount joined by a dot.
        assertTrue(texts(dialog("History")).contains("purchase · 9.99"));
        tap(root(activity), "Refresh");
        // This click gets IP_NOT_READY, so the dialog offers the other country, Japan, but not
        // Singapore itself.
        click(root(activity), SINGAPORE);
        String offered = texts(dialog("Connect another IP"));
        assertTrue(offered, offered.contains("Japan") && !offered.contains("Singapore"));
        click(dialog("Connect another IP"), "Cancel");
        // This click gets the dead-port credentials, so the check fails, the message shows, and
        // the dialog offers Japan again.
        click(root(activity), SINGAPORE);
        assertTrue(texts(root(activity)).contains("No line could be connected."));
        click(dialog("Connect another IP"), "\uD83C\uDDEF\uD83C\uDDF5  Japan  ");
        assertEquals(live.getLocalPort(), SharedConfig.currentProxy.port);
        // Only the working proxy is in the list; the dead one is not kept.
        assertEquals(1, SharedConfig.proxyList.size());
        assertEquals("u", SharedConfig.currentProxy.username);
        // Japan's credentials are requested for ip2, not for ip3, whose expires_at of 1000 lies in
        // the past.
        assertTrue(TestWorld.lastCall("wpx_proxy_hub_ip_credentials").optString("ip_id").equals("ip2"));
        assertRefreshes(activity);
    }

    @Test
    public void offersListDatacenterBeforeResidentialWithOwnIps() {
        // Offers arrive residential first, then datacenter, then a mobile entry with no period or
        // price.
        TestWorld world = world().ok("wpx_proxy_hub_offers", obj("{\"offers\":["
                + "{\"kind\":\"residential\",\"period\":{\"value\":30,\"unit\":\"days\"},\"price\":{\"amount\":\"12.00\",\"currency\":\"usd\"}},"
                + "{\"kind\":\"datacenter\",\"period\":{\"value\":1,\"unit\":\"months\"},\"price\":{\"amount\":\"9.99\",\"currency\":\"EUR\"}},"
                + "{\"kind\":\"mobile\"}],\"purchase\":{\"message\":{\"en\":\"Buy soon in the app\"}}}"));
        LaunchActivity activity = world.launch();
        click(root(activity), "Proxy hub");
        click(root(activity), "Premium");
        click(root(activity), "Dedicated IP");
        assertTrue(activity.getTopFragment() instanceof WangpaiProxyOffersActivity);
        String shown = texts(root(activity));
        // Datacenter is listed ahead of residential even though it came second. Lower-case usd
        // reads as $12.00, while EUR keeps its code after the amount, and the purchase message
        // follows the datacenter offer.
        assertTrue(shown, shown.indexOf("Datacenter IPs\n1 months\n9.99 EUR\nBuy soon in the app") < shown.indexOf("Residential IPs\n30 days\n$12.00"));
        assertTrue(shown, shown.contains("My dedicated IPs\nSingapore\nActive · Expires"));
        // The mobile entry is not shown, and with offers present the empty-list text stays hidden.
        assertFalse(shown.contains("mobile") || shown.contains("No dedicated IPs are offered"));
        assertEquals("SG", TestWorld.lastCall("wpx_proxy_hub_offers").optString("country"));
    }
}
