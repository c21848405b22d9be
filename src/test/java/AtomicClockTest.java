/*
 * Drives the AtomicClock MIDlet end to end against a loopback HTTP server that answers every path
 * with the static reply, after an optional one-time delay. startHost must run first: it starts
 * that server, sets the proxy host and launches the emulator, and newRun restarts the MIDlet
 * before each test and points the proxy port back at the server. Tests press commands through a
 * reflective read of the current screen's command list, then poll the form's lines with waitFor.
 * The static fields reply, delay and requests are shared between the test thread and the server's
 * handler threads.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs AtomicClock in MicroEmulator's headless host and presses its commands as a soft key does. Each
 * test gets a new run of the MIDlet; the record store lives on between runs. The MIDlet's http
 * connection goes to a loopback server of the test's through the JVM's proxy settings.
 */
public class AtomicClockTest {

 // A clock thread that keeps its lock would hang the run: the test fails instead.
 @Rule
 public Timeout timeout = Timeout.seconds(30);

 /**
  * Bound to port 0 so the system picks a free port; newRun reads the chosen port from it.
  */
 private static HttpServer server;
 /**
  * Body of every response, set by query just before Query is pressed.
  */
 private static String reply = "";
 // The next request is answered after this many milliseconds; requests counts them.
 private static volatile long delay;
 private static volatile int requests;

 @BeforeClass
 public static void startHost() throws Exception {
   // Port 0 takes any free port; a backlog of 0 takes the system default.
   server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
   server.createContext("/", exchange -> {
     requests++;
     // Reading and then zeroing the delay pauses only one request: with delay = 3000, the next
     // request waits 3 s and later ones are answered at once.
     long pause = delay;
     delay = 0;
     try {
       Thread.sleep(pause);
     } catch (InterruptedException e) {
     }
     byte[] body = reply.getBytes();
     // With an empty reply the length is 0, which HttpServer treats as a chunked body with nothing
     // in it.
     exchange.sendResponseHeaders(200, body.length);
     exchange.getResponseBody().write(body);
     exchange.close();
   });
   // A pool rather than one thread, so a request still held by the delay does not block the next
   // Query's request.
   server.setExecutor(Executors.newCachedThreadPool());
   server.start();
   // Only the host is set here; the port is set per test, because one test points it at a closed
   // port.
   System.setProperty("http.proxyHost", "localhost");
   // Headless.main runs on its own thread so this method can go on and poll for the first screen.
   new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AtomicClock"})).start();
   waitFor(() -> MIDletBridge.getMIDletAccess() != null && display().getCurrent() != null);
 }

 @AfterClass
 public static void stopServer() {
   server.stop(0);
 }

 @Before
 public void newRun() {
   // Taken before the restart so the waits below can tell the new run from the old one.
   Object old = MIDletBridge.getCurrentMIDlet();
   Set<Thread> oldThreads = clockThreads();
   ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
   // Both checks are needed: a new MIDlet object, and a Form on the display rather than a screen
   // left over from the old run.
   waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && display().getCurrent() instanceof Form);
   // The clock's time fields are static, so the old run's threads must have ended.
   waitFor(() -> Collections.disjoint(oldThreads, clockThreads()));
   // Resets the port that queryFailsWithoutServerOrTime redirects.
   System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
 }

 // - Host access

 private static DisplayAccess display() {
   // Fetched on every call, so after newRun it reaches the new run's display.
   return MIDletBridge.getMIDletAccess().getDisplayAccess();
 }

 private static Form form() {
   return (Form) display().getCurrent();
 }

 private static Set<Thread> clockThreads() {
   Set<Thread> threads = new HashSet<Thread>();
   // Scans all live JVM threads and keeps only the clock's two thread types.
   for (Thread t : Thread.getAllStackTraces().keySet()) {
     if (t instanceof AtomicClock.CounterThread || t instanceof AtomicClock.DownloadThread) {
       threads.add(t);
     }
   }
   return threads;
 }

 private static Vector commandList() throws Exception {
   // getCommands is not public, so it is made accessible and invoked on the current screen.
   Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
   getCommands.setAccessible(true);
   return (Vector) getCommands.invoke(display().getCurrent());
 }

 private static String commands() throws Exception {
   String labels = "";
   for (Object c : commandList()) {
     // Labels are joined in list order, e.g. "Exit Query Options Status About".
     labels += ((Command) c).getLabel() + " ";
   }
   return labels.trim();
 }

 private static void press(String label) throws Exception {
   // The screen is taken before the search so commandAction gets the same displayable a soft key
   // press would.
   Displayable current = display().getCurrent();
   for (Object c : commandList()) {
     if (((Command) c).getLabel().equals(label)) {
       display().commandAction((Command) c, current);
       return;
     }
   }
   // Failing lists the labels that were present.
   fail("no command " + label + " among " + commands());
 }

 private static String line(int index) {
   return ((StringItem) form().get(index)).getText();
 }

 private static void waitFor(BooleanSupplier condition) {
   // Polls every 20 ms for up to 5 s; a condition met on the last check still passes.
   long end = System.currentTimeMillis() + 5000;
   while (!condition.getAsBoolean()) {
     assertTrue("timed out", System.currentTimeMillis() < end);
     try {
       Thread.sleep(20);
     } catch (InterruptedException e) {
     }
   }
 }

 private static void setOptions(String gmt, String daylight) throws Exception {
   // On the Options form, items 1 and 3 are the text fields and items 0 and 2 their labels; this
   // only writes the text, and a later command leaves the screen.
   press("Options");
   ((TextField) form().get(1)).setString(gmt);
   ((TextField) form().get(3)).setString(daylight);
 }

 private static void query(String answer) throws Exception {
   reply = answer;
   press("Query");
 }

 // - Jobs

 @Test
 public void startShowsFormWithCommands() throws Exception {
   assertEquals("Atomic Clock", form().getTitle());
   assertEquals("Exit Query Options Status About", commands());
 }

 @Test
 public void optionsAreClampedAndKeptForTheNextRun() throws Exception {
   // Both "-" and "13" read back as "0" on the next visit.
   setOptions("-", "13");
   press("Options");
   assertEquals("GMT Offset", line(0));
   assertEquals("0", ((TextField) form().get(1)).getString());
   assertEquals("Daylight Saving", line(2));
   assertEquals("0", ((TextField) form().get(3)).getString());
   setOptions("-5", "1");
   // About leaves Options before the restart; the values then survive into the new run.
   press("About");
   newRun();
   press("Options");
   assertEquals("-5", ((TextField) form().get(1)).getString());
   assertEquals("1", ((TextField) form().get(3)).getString());
 }

 @Test
 public void statusShowsTheSumOfTheOffsets() throws Exception {
   // The offsets add up, 5 + 1, to the Chosen Offset of 6.
   setOptions("5", "1");
   press("Status");
   assertEquals(1, form().size());
   assertTrue(line(0), line(0).matches("System Time: \\d\\d:\\d\\d:\\d\\d\nTime Zone ID: .+\nDefault Offset: -?\\d+\n"
       + "Chosen Offset: 6\nDaylight Saving\\? (yes|no)"));
 }

 @Test
 public void aboutShowsTheVersion() throws Exception {
   press("About");
   assertEquals(1, form().size());
   assertTrue(line(0), line(0).startsWith("Atomic Clock v1.0.0\n"));
 }

 @Test
 public void queryShowsTheShiftedTimeTicking() throws Exception {
   setOptions("-5", "0");
   // 03:15:40 shifted by -5 hours wraps to 22:15:40, and one tick later reads 22:15:41.
   query("03:15:40");
   waitFor(() -> line(0).equals("22:15:40  (Local)"));
   assertEquals("Stop Exit", commands());
   waitFor(() -> line(0).equals("22:15:41  (Local)"));
 }

 @Test
 public void queryFailsWithoutServerOrTime() throws Exception {
   // Opening and closing a socket yields a port with nothing listening, so the connection fails.
   ServerSocket closed = new ServerSocket(0);
   closed.close();
   System.setProperty("http.proxyPort", "" + closed.getLocalPort());
   query("");
   waitFor(() -> line(0).equals("Failed to connect!"));
   press("Stop");
   System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
   // The server answers, but "no time" gives the same failure text as no connection.
   query("no time");
   waitFor(() -> line(0).equals("Failed to connect!"));
   assertEquals("Stop Exit", commands());
 }

 @Test
 public void stopEndsTheTickingAndQueryStartsItAgain() throws Exception {
   setOptions("0", "0");
   query("23:59:59");
   // With zero offsets, 23:59:59 ticks over midnight to 00:00:00 and is labelled UTC.
   waitFor(() -> line(0).equals("00:00:00  (UTC)"));
   PrintStream out = System.out;
   ByteArrayOutputStream log = new ByteArrayOutputStream();
   // Standard output is captured around Stop to prove nothing is printed.
   System.setOut(new PrintStream(log));
   press("Stop");
   System.setOut(out);
   assertEquals("", log.toString());
   assertEquals("", line(0));
   assertEquals("Exit Query Options Status About", commands());
   // After 1.5 s the line is still empty, so no tick happened after Stop.
   Thread.sleep(1500);
   assertEquals("", line(0));
   setOptions("3", "2");
   query("22:00:00");
   // Offsets 3 + 2 shift 22:00:00 to 03:00:00, shown as 03:00:01 after a tick.
   waitFor(() -> line(0).equals("03:00:01  (Local)"));
   // Stop during a slow download ends that transfer, so the next Query is not held up by it.
   press("Stop");
   int before = requests;
   delay = 3000;
   query("01:00:00");
   // Waiting until the server has counted the request makes the next Stop land during the 3 s
   // pause.
   waitFor(() -> requests > before);
   press("Stop");
   long start = System.currentTimeMillis();
   waitFor(() -> line(0).equals("Failed to connect!"));
   query("02:00:00");
   // Both the failure and the new Query must come well under the 3 s delay.
   assertTrue("the transfer outlived Stop", System.currentTimeMillis() - start < 1000);
   // 02:00:00 plus the same 5 hours gives 07:00:00.
   waitFor(() -> line(0).equals("07:00:00  (Local)"));
 }

 @Test
 public void exitWhileTickingLeavesPromptly() throws Exception {
   setOptions("0", "0");
   query("12:00:00");
   waitFor(() -> line(0).equals("12:00:01  (UTC)"));
   // Exit is pressed on a separate thread so a blocked command shows up through the 1 s join
   // instead of hanging the test.
   Thread exit = new Thread(() -> {
     try {
       press("Exit");
     } catch (Exception e) {
       throw new RuntimeException(e);
     }
   });
   exit.start();
   exit.join(1000);
   assertFalse("Exit is blocked", exit.isAlive());
   // After Exit, the emulator shows its Launcher screen, and then every clock thread must end.
   waitFor(() -> display().getCurrent() != null && display().getCurrent().getTitle().equals("Launcher"));
   waitFor(() -> clockThreads().isEmpty());
 }

}
