/*
 * Runs the FzSMS MIDlet headlessly in MicroEmulator and checks its forms, commands, saved login
 * and the HTTP requests it builds. One loopback HttpServer, started once for the class, answers
 * every request with the static reply and records its raw query. Tests set reply before sending
 * and read query afterwards. Each test boots the MIDlet with start(), waits for screens by title
 * with screen(), and fires commands with press(), which calls the MIDlet's commandAction directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives FzSMS as MicroEmulator runs it; the gateway is a loopback server reached through the proxy settings. */
public class FzSMSTest {
    /**
     * Shared by all tests: the handler sends reply for every request and overwrites query with the
     * latest one. gatewayPort is kept as text so http.proxyPort can be restored after it is
     * redirected.
     */
    private static String gatewayPort, reply, query;
    private MIDlet midlet;

    @BeforeClass
    public static void startGateway() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // MicroEmulator's file record store keeps the logins under user.home between starts
        System.setProperty("user.home", Files.createTempDirectory("fzsms").toString());
        // Port 0 lets the OS pick a free port, which is read back below.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/sms/sms.aspx", exchange -> {
            // The raw query keeps the percent escapes, so tests check the exact encoding the app
            // produced, e.g. %20 and %21.
            query = exchange.getRequestURI().getRawQuery();
            // reply.length() counts chars, which matches the byte count only for single-byte text
            // such as the ASCII replies used here.
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        gateway.start();
        gatewayPort = "" + gateway.getAddress().getPort();
        // With the proxy set, any http URL the app builds is sent to this loopback server,
        // whatever its host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", gatewayPort);
    }

    private Form start() throws Exception {
        // File-backed record stores and the system class loader let the test open the same
        // RecordStore the MIDlet writes.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "FzSMS"});
        midlet = MIDletBridge.getCurrentMIDlet();
        return screen("Login");
    }

    private Form screen(String title) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds, because the screen changes on the
        // emulator's threads rather than immediately.
        for (int i = 0; i < 100; i++) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (current != null && title.equals(current.getTitle()))
                return current instanceof Form ? (Form) current : null;
            Thread.sleep(50);
        }
        throw new AssertionError("no screen " + title);
    }

    /**
     * Indexes follow item order: on the login form, 1 is phone, 2 is password and 3 is signature.
     */
    private static TextField text(Form form, int index) {
        return (TextField) form.get(index);
    }

    /** MicroEmulator keeps Displayable.getCommands() package-private. */
    private static Vector<?> commands(Displayable screen) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector<?>) getCommands.invoke(screen);
    }

    private static String labels(Displayable screen) throws Exception {
        // Labels are joined in the Vector's order with a trailing comma, e.g. "Login,Exit,".
        String labels = "";
        for (Object command : commands(screen))
            labels += ((Command) command).getLabel() + ",";
        return labels;
    }

    /**
     * The first command on the current screen whose label matches is fired without any key event;
     * the test fails if none matches.
     */
    private void press(String label) throws Exception {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        for (Object command : commands(current))
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) midlet).commandAction((Command) command, current);
                return;
            }
        fail("no command " + label);
    }

    /**
     * Fills a fixed phone and password, sets entry 0 of the news group to news, and returns once
     * the send form titled exactly "via " shows.
     */
    private Form login(String signature, boolean news) throws Exception {
        Form login = start();
        text(login, 1).setString("9876543210");
        text(login, 2).setString("secret");
        text(login, 3).setString(signature);
        ((ChoiceGroup) login.get(4)).setSelectedIndex(0, news);
        press("Login");
        return screen("via ");
    }

    /**
     * Writes items 0 and 2 of the send form, presses Send, waits for the alert and returns its
     * text.
     */
    private String send(String mobile, String message) throws Exception {
        Form form = screen("via ");
        text(form, 0).setString(mobile);
        text(form, 2).setString(message);
        press("Send");
        screen("alert");
        return ((Alert) Display.getDisplay(midlet).getCurrent()).getString();
    }

    @Test
    public void startShowsLoginForm() throws Exception {
        Form login = start();
        assertEquals("Services", login.get(0).getLabel());
        assertEquals(9, ((ChoiceGroup) login.get(0)).size());
        assertEquals("Phone", login.get(1).getLabel());
        assertEquals("Password", login.get(2).getLabel());
        assertEquals("Signature(optional)", login.get(3).getLabel());
        assertEquals("Set News Ticker", ((ChoiceGroup) login.get(4)).getString(0));
        assertEquals("Login,Exit,", labels(login));
    }

    @Test
    public void loginIsSavedAndFillsTheLoginFormAtNextStart() throws Exception {
        login("me", true);
        RecordStore store = RecordStore.openRecordStore("ReadWriteRMS", false);
        // The saved record has the form phone:password*#yes$signature. It is read at id
        // getNumRecords(), which is the newest record when none has been deleted.
        assertEquals("9876543210:secret*#yes$me", new String(store.getRecord(store.getNumRecords())));
        Form login = start();
        assertEquals("9876543210", text(login, 1).getString());
        assertEquals("secret", text(login, 2).getString());
        assertEquals("me", text(login, 3).getString());
        assertTrue(((ChoiceGroup) login.get(4)).isSelected(0));
        assertEquals(0, ((ChoiceGroup) login.get(0)).getSelectedIndex());
        // This password contains #, $ and *, the separators of the saved record, yet it must come
        // back unchanged at the next start.
        text(login, 2).setString("p#ss$w*rd");
        press("Login");
        assertEquals("p#ss$w*rd", text(start(), 2).getString());
    }

    @Test
    public void loginOpensSendForm() throws Exception {
        Form form = login("", false);
        assertEquals("Mobile", form.get(0).getLabel());
        assertEquals("Fetch Sms", form.get(1).getLabel());
        assertEquals("Message", form.get(2).getLabel());
        assertEquals("Logout,Clear Msg,Exit,Fetch Sms,MultiSender,Send,", labels(form));
    }

    @Test
    public void newsTickerShowsFetchedNewsOnlyWhenTicked() throws Exception {
        // When news is ticked, the ticker shows the fetch result, here "Server Not Responding";
        // when unticked, the ticker is empty.
        assertEquals("Server Not Responding", login("", true).getTicker().getString());
        assertEquals("", login("", false).getTicker().getString());
    }

    @Test
    public void sendSmsShowsGatewayReplyOverNewSendForm() throws Exception {
        reply = "1";
        login("me", false);
        assertEquals("Sms Sent Sucessfully :)", send("9123456789", "hi there!"));
        // uid is phone and password run together, and "-me" is appended to the message: "hi
        // there!-me" encodes to hi%20there%21%2dme.
        assertEquals("uid=9876543210secret&phone=9123456789&msg=hi%20there%21%2dme&provider=", query);
        press("Back");
        screen("via ");
        press("Logout");
        // &, space and = in the password must be escaped inside uid, as %26, %20 and %3d.
        text(screen("Login"), 2).setString("p&ss w=1");
        press("Login");
        send("9123456789", "x");
        assertEquals("uid=9876543210p%26ss%20w%3d1&phone=9123456789&msg=x%2dme&provider=", query);
    }

    @Test
    public void sendSmsNumberRules() throws Exception {
        reply = "1";
        login("", false);
        // '#' splits numbers into a comma list, and a leading +91, 0 or 0091 is stripped. A number
        // with 000 in front of 91 is passed through as typed.
        String[][] cases = {{"1234567890#2345678901", "1234567890,2345678901"}, {"+919123456789", "9123456789"},
            {"09123456789", "9123456789"}, {"00919123456789", "9123456789"}, {"000919123456789", "000919123456789"}};
        for (String[] c : cases) {
            send(c[0], "x");
            assertEquals("uid=9876543210secret&phone=" + c[1] + "&msg=x&provider=", query);
            // Back returns to a send form, so the next case can be sent.
            press("Back");
        }
    }

    @Test
    public void sendSmsMapsEachReply() throws Exception {
        login("", false);
        // The numeric codes -1 to -4 map to messages; any other reply is shown as it is.
        String[][] cases = {{"-1", "Sms Not Send :("}, {"-2", "Invalid UserName :("}, {"-3", "Invalid Message Text :("},
            {"-4", "Login Failed :("}, {"queued", "queued"}};
        for (String[] c : cases) {
            reply = c[0];
            assertEquals(c[1], send("9123456789", "x"));
            press("Back");
        }
        // Closing this socket leaves a port with nothing listening, so the next request fails to
        // connect and the app reports "Server Not Responding". The finally block restores the
        // working port for later tests.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        try {
            assertEquals("Server Not Responding", send("9123456789", "x"));
        } finally {
            System.setProperty("http.proxyPort", gatewayPort);
        }
    }

    @Test
    public void alertBackReturnsToSendForm() throws Exception {
        reply = "1";
        login("", false);
        send("9123456789", "x");
        press("Back");
        // Back after a send shows a fresh send form, so the Mobile field is empty.
        assertEquals("", text(screen("via "), 0).getString());
    }

    @Test
    public void fetchSmsFillsMessageAndClearMsgEmptiesIt() throws Exception {
        Form form = login("", false);
        press("Fetch Sms");
        // Fetch Sms writes its result into the Message item, index 2.
        assertEquals("Server Not Responding", text(form, 2).getString());
        press("Clear Msg");
        assertEquals("", text(form, 2).getString());
    }

    @Test
    public void multiSenderBuildsTheList() throws Exception {
        login("", false);
        press("MultiSender");
        Form multi = screen("Multisender");
        // Add normalises each number as send does. "12345" is not accepted, stays in the input
        // field and is not added; accepted numbers are joined with '#'.
        for (String number : new String[] {"+919123456789", "08123456789", "12345"}) {
            text(multi, 0).setString(number);
            press("Add");
        }
        assertEquals("9123456789#8123456789", text(multi, 1).getString());
        assertEquals("12345", text(multi, 0).getString());
        press("Clear");
        assertEquals("", text(multi, 0).getString() + text(multi, 1).getString());
        text(multi, 0).setString("7123456789");
        press("Add");
        press("Done");
        // Done copies the built list into the Mobile field of the send form.
        assertEquals("7123456789", text(screen("via "), 0).getString());
    }

    @Test
    public void logoutShowsFilledLoginForm() throws Exception {
        login("me", false);
        press("Logout");
        Form login = screen("Login");
        assertEquals("9876543210", text(login, 1).getString());
        assertEquals("me", text(login, 3).getString());
    }

    @Test
    public void exitDestroysTheMidletFromBothForms() throws Exception {
        start();
        press("Exit");
        // A null MIDlet context shows the MIDlet was destroyed, first from the login form and then
        // from the send form.
        assertNull(MIDletBridge.getMIDletContext(midlet));
        login("", false);
        press("Exit");
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
