/*
 * Runs the GuestMIDlet in MicroEmulator's headless runner and checks its screens, validation
 * messages, posted data and download links. A class-wide setup starts the registration server as a
 * separate JVM, waits until it accepts connections, and points this JVM's HTTPS proxy and trust
 * store properties at it. Before each test a new MIDlet is started and the test waits for its
 * SignUpForm. Helpers fill that form, call command handlers directly and poll the display for the
 * expected next screen. Usernames come from a counter shared by all tests, because the server
 * rejects any name it has already registered while it runs.
 */
package alnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Runs the MIDlet in MicroEmulator, against the registration server stand-in of stubs/. */
public class SignUpTest
{
  static Process server;
  static String serverPort;
  /**
   * Collects every emulator message text, whatever its level; download clears it before pressing
   * OK and then reads the first text that arrives.
   */
  static final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
  /**
   * Never reset, so names run user1, user2, … across the whole class run and each matches the
   * server's set of registered names only once.
   */
  static int users = 0;

  GuestMIDlet midlet;
  SignUpForm form;

  @BeforeClass
  public static void startServer() throws Exception
  {
    // The port is picked by the OS, given to the server as its only argument, and later reused as
    // the HTTPS proxy port.
    serverPort = String.valueOf(freePort());
    // Runs the single-file server source with this JVM's own java launcher; its output and errors
    // go to a log under target. On first start the server also creates the keystore file read
    // below.
    server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "stubs/RegistrationServer.java", serverPort).redirectErrorStream(true)
        .redirectOutput(new File("target/registration-server.log")).start();
    // Tries a TCP connect every 100 ms; after 30 s the last connection error is rethrown, which
    // fails every test in the class.
    for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100))
    {
      try
      {
        new Socket("127.0.0.1", Integer.parseInt(serverPort)).close();
        break;
      }
      catch (Exception notYet)
      {
        if (System.currentTimeMillis() > end) throw notYet;
      }
    }
    // HTTPS connections in this JVM now go through the server's port as a proxy and trust its
    // certificate. The store password must match the one the server used to create the store.
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", serverPort);
    System.setProperty("javax.net.ssl.trustStore", "target/registration-server.p12");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    Message.addListener((level, title, text, error) -> messages.add(text));
  }

  @AfterClass
  public static void stopServer()
  {
    // Registered usernames live only in the server process, so they are lost here.
    server.destroy();
  }

  @Before
  public void startMidlet() throws Exception
  {
    // Keeps the old instance so the wait below can tell when a new MIDlet has set
    // GuestMIDlet.instance. After an exit, instance is null, as download asserts.
    GuestMIDlet before = GuestMIDlet.instance;
    // The test reads GuestMIDlet.instance and checks screen classes with isInstance, which needs
    // the MIDlet classes to come from the test's own class loader.
    Headless.main(new String[] {"--usesystemclassloader", "alnotor.GuestMIDlet"});
    // Waits at most 100 × 50 ms = 5 s.
    for (int i = 0; i < 100 && (GuestMIDlet.instance == before || GuestMIDlet.instance == null); i++) Thread.sleep(50);
    midlet = GuestMIDlet.instance;
    form = await(SignUpForm.class);
    // Set again before every test because some tests clear or change it, and system properties
    // outlive a test.
    System.setProperty("microedition.platform", "MicroEmulator");
  }

  static int freePort() throws Exception
  {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  <T> T await(Class<T> type) throws InterruptedException
  {
    Displayable current = null;
    // Polls up to 200 × 50 ms = 10 s and returns the first current screen of the wanted type. On
    // timeout, the error names what was shown, or null.
    for (int i = 0; i < 200; i++)
    {
      current = midlet.display.getCurrent();
      if (type.isInstance(current)) return type.cast(current);
      Thread.sleep(50);
    }
    throw new AssertionError("expected " + type.getSimpleName() + ", shown: " + current);
  }

  <T> T press(CommandListener listener, Command command, Class<T> next) throws InterruptedException
  {
    // The handler runs synchronously, with the current screen as the source. That screen may not
    // belong to the listener: after Next, the Alert is current while the form handles yes or no.
    listener.commandAction(command, midlet.display.getCurrent());
    return await(next);
  }

  void fill(int carrier, String phone, String username, String password, String again)
  {
    // Index 0 is not a carrier; the first validation case expects "Please select the carrier" for
    // it.
    form.carrierChoice.setSelectedIndex(carrier, true);
    form.phoneField.setString(phone);
    form.usernameField.setString(username);
    form.passwordField.setString(password);
    form.confirmPasswordField.setString(again);
  }

  static String newUser()
  {
    return "user" + (++users);
  }

  ResultForm signUp(int carrier, String username) throws InterruptedException
  {
    // Expects a ResultForm straight after Yes, so carriers that open a CertificateForm (indices 1
    // and 5 here) go through confirm instead.
    return confirm(carrier, username, ResultForm.class);
  }

  /** Signs up against a server of this test that sends the parts of its reply one by one, with no length. */
  ResultForm signUpReplying(int carrier, String... parts) throws Exception
  {
    // Binds to loopback on a port the OS picks.
    HttpServer reply = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    reply.createContext("/", exchange -> {
      // A length of 0 makes the reply chunked with no Content-Length, so the MIDlet must read
      // until the stream closes. Each part is flushed on its own, so reads may see it separately.
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody())
      {
        for (String part : parts)
        {
          out.write(part.getBytes());
          out.flush();
        }
      }
    });
    reply.start();
    try
    {
      // Points the MIDlet at plain HTTP on this server, so the HTTPS proxy settings do not apply.
      // The change lasts only for this MIDlet, since a new one starts for every test.
      midlet.homeUrl = "http://127.0.0.1:" + reply.getAddress().getPort();
      return signUp(carrier, newUser());
    }
    finally
    {
      // Stops the server even if the sign-up or its wait fails.
      reply.stop(0);
    }
  }

  <T> T confirm(int carrier, String username, Class<T> next) throws InterruptedException
  {
    // Phone and passwords always pass validation. Next shows the carrier confirmation Alert, and
    // Yes continues to whatever screen the carrier leads to.
    fill(carrier, "5551234567", username, "secret", "secret");
    press(form, form.nextCommand, Alert.class);
    return press(form, form.yesCommand, next);
  }

  static void choose(CertificateForm certificate, int item, int index)
  {
    ChoiceGroup choice = (ChoiceGroup) certificate.get(item);
    choice.setSelectedIndex(index, true);
    // Under MIDP, changes made by the application do not notify the ItemStateListener, so the
    // form's handler is called by hand.
    certificate.itemStateChanged(choice);
  }

  String download(ResultForm result) throws InterruptedException
  {
    // Cleared so the poll sees only text produced by this OK.
    messages.clear();
    result.commandAction(result.okCommand, result);
    String text = messages.poll(10, TimeUnit.SECONDS);
    assertNull(GuestMIDlet.instance);
    // Keeps the text from its first "http" to the end, which is the install URL the tests compare.
    return text.substring(text.indexOf("http"));
  }

  @Test
  public void startShowsTheSignUpForm()
  {
    assertEquals("LifeInPocket Sign Up", form.getTitle());
    assertEquals(10, form.carrierChoice.size());
    assertEquals("Virgin Mobile", form.carrierChoice.getString(9));
    assertEquals("MyLocation", form.locationItem.getText());
    assertEquals("Re-enter Password:", form.confirmPasswordField.getLabel());
    assertEquals("Next", form.nextCommand.getLabel());
    assertEquals("Exit", form.exitCommand.getLabel());
  }

  @Test
  public void nextShowsEachCheckAndOkReturnsToTheFieldAtFault() throws Exception
  {
    // Each row holds: carrier index, phone, username, password, re-entered password, expected
    // message and expected InfoForm.target. The cases cover a 9-digit phone, a blank username, a
    // 3-letter password and a confirmation that differs only in case.
    Object[][] cases = {
      {0, "5551234567", "ann", "secret", "secret", "Please select the carrier", 1},
      {7, "", "ann", "secret", "secret", "Please enter your mobile phone number", 2},
      {7, "555123456", "ann", "secret", "secret", "The mobile phone number should be 10 digits long with area code", 2},
      {7, "5551234567", " ", "secret", "secret", "Please enter username", 3},
      {7, "5551234567", "ann", "", "secret", "Please enter password", 4},
      {7, "5551234567", "ann", "abc", "abc", "The password should not less than 4 letters", 4},
      {7, "5551234567", "ann", "secret", "", "Please re-enter password", 5},
      {7, "5551234567", "ann", "secret", "secreT", "Please verify password", 5},
    };
    for (Object[] c : cases)
    {
      // fill overwrites all five inputs, so nothing carries over from the previous row.
      fill((Integer) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
      InfoForm info = press(form, form.nextCommand, InfoForm.class);
      assertEquals(c[5], info.infoItem.getText());
      assertEquals(c[6], info.target);
      // OK must return the same form instance, not a new one.
      assertSame(form, press(info, info.okCommand, SignUpForm.class));
    }
  }

  @Test
  public void carrierIsConfirmedAndNoReturnsToTheList() throws Exception
  {
    fill(7, "5551234567", "ann", "secret", "secret");
    Alert alert = press(form, form.nextCommand, Alert.class);
    assertEquals("Please confirm Qwest Wireless is your mobile phone carrier.", alert.getString());
    assertSame(form, press(form, form.noCommand, SignUpForm.class));
  }

  @Test
  public void attSigningChoicesReachThePostData() throws Exception
  {
    CertificateForm certificate = confirm(1, newUser(), CertificateForm.class);
    assertEquals("AT&T (Cingular)", certificate.getTitle());
    // Back returns to the form. Next and Yes then show the certificate screen again, and the rest
    // of the test keeps using the earlier instance.
    assertSame(form, press(certificate, certificate.backCommand, SignUpForm.class));
    press(form, form.nextCommand, Alert.class);
    press(form, form.yesCommand, CertificateForm.class);
    // The choices write form.unlock and form.signBy directly. First choice on gives 1/v, second
    // choice on gives 1/u, and first choice off gives 0 with an empty signBy while the form keeps
    // two items.
    choose(certificate, 0, 1);
    assertEquals("1/v", form.unlock + "/" + form.signBy);
    choose(certificate, 1, 1);
    assertEquals("1/u", form.unlock + "/" + form.signBy);
    choose(certificate, 0, 0);
    assertEquals("0/", form.unlock + "/" + form.signBy);
    assertEquals(2, certificate.size());
    choose(certificate, 0, 1);
    choose(certificate, 1, 1);
    ResultForm result = press(certificate, certificate.signUpCommand, ResultForm.class);
    // Only the choices made last reach the post: unlock=1 and signby=u.
    assertTrue(form.submitForm.postData.contains("&unlock=1&signby=u&carrierID=1&"));
    assertTrue(result.messageItem.getText().startsWith("Your account is created. Select OK to install"));
  }

  @Test
  public void tMobileIsSignedByVerisignAndGetsTheGsmSuite() throws Exception
  {
    // With no platform property, T-Mobile presets unlock 1 and signing v without any choice being
    // made.
    System.clearProperty("microedition.platform");
    CertificateForm certificate = confirm(5, newUser(), CertificateForm.class);
    assertEquals("T-Mobile", certificate.getTitle());
    assertEquals("1/v", form.unlock + "/" + form.signBy);
    ResultForm result = press(certificate, certificate.signUpCommand, ResultForm.class);
    assertEquals("http://wayfarer.example/html/gsmo.jad", download(result));
  }

  @Test
  public void myLocationSavesTheAddressAndReopensIt() throws Exception
  {
    LocationForm location = openLocation();
    location.firstName.setString("Ann");
    location.address.setString("1 Main St");
    location.city.setString("Toronto");
    location.state.setString("ON");
    location.zip.setString("K1A 0B1");
    location.addressType.setSelectedIndex(1, true);
    location.country.setSelectedIndex(1, true);
    assertSame(form, press(location, location.saveCommand, SignUpForm.class));
    // Save copies the fields into the form; index 1 of both lists reads as Work and Canada.
    assertEquals("Work Ann 1 Main St Toronto ON K1A 0B1 Canada", form.addressType + " " + form.firstName + " "
        + form.address + " " + form.city + " " + form.state + " " + form.zip + " " + form.country);
    // These edits are never saved, so reopening must show the saved values instead.
    location.firstName.setString("");
    location.country.setSelectedIndex(0, true);
    location = openLocation();
    assertEquals("Ann", location.firstName.getString());
    assertEquals("Work", location.addressType.getString(location.addressType.getSelectedIndex()));
    assertEquals("Canada", location.country.getString(location.country.getSelectedIndex()));
    assertSame(form, press(location, location.cancelCommand, SignUpForm.class));
  }

  LocationForm openLocation() throws InterruptedException
  {
    // selectCommand is handled with the item as its source, not the form.
    form.commandAction(form.selectCommand, form.locationItem);
    return await(LocationForm.class);
  }

  @Test
  public void myLocationRejectsNoNameAndIncompleteAddresses() throws Exception
  {
    LocationForm location = openLocation();
    Alert alert = press(location, location.saveCommand, Alert.class);
    assertEquals("Please enter location first name, last name, or company name", alert.getString());
    location.company.setString("Acme");
    // Each row is address, city and state; a row with some but not all three filled is incomplete.
    // The company is set so the name check passes.
    String[][] incomplete = {{"", "", "CA"}, {"", "Fresno", ""}, {"1 Main St", "", ""}, {"1 Main St", "", "CA"}, {"1 Main St", "Fresno", ""}};
    for (String[] c : incomplete)
    {
      // The previous Alert is still showing, so the location screen is put back before the next
      // try.
      midlet.display.setCurrent(location);
      await(LocationForm.class);
      location.address.setString(c[0]);
      location.city.setString(c[1]);
      location.state.setString(c[2]);
      alert = press(location, location.saveCommand, Alert.class);
      assertEquals("The address is incomplete.", alert.getString());
    }
    // Every save failed, so the company never reached the form.
    assertEquals("", form.company);
  }

  @Test
  public void signUpPostsTheEncodedFormAndShowsTheAccountCreated() throws Exception
  {
    // Set on the form directly, without opening the location screen.
    form.company = "A&B Co";
    ResultForm result = signUp(9, "ann lee=1/é");
    String post = form.submitForm.postData;
    // Shows the encoding: space becomes +, = becomes %3D, / becomes %2F and é becomes its UTF-8
    // bytes %C3%A9. Carrier index 9 posts carrierID=10.
    assertTrue(post, post.startsWith("region=1&ph=5551234567&unlock=0&signby=&carrierID=10&username=ann+lee%3D1%2F%C3%A9&pwd=secret&"));
    assertTrue(post, post.contains("&company=A%26B+Co&"));
    assertTrue(result.messageItem.getText().startsWith("Your account is created. Please sign in into http://wayfarer.example"));
  }

  @Test
  public void idenSignUpShowsTheDownloadStepsAndOkExits() throws Exception
  {
    String user = newUser();
    ResultForm result = signUp(4, user);
    assertEquals("Your account is created. ", result.messageItem.getText());
    assertEquals(3, result.size());
    assertTrue(((StringItem) result.get(1)).getText()
        .startsWith("1. Please go to phone Menu->Java Apps->Download Apps->New Purchases to download " + user + ". "));
    // OK on this result exits the MIDlet, so a new one is started before the second sign-up.
    result.commandAction(result.okCommand, result);
    assertNull(GuestMIDlet.instance);
    startMidlet();
    // Builds 70 line feeds (char 10) to send ahead of the reply. The step text then names
    // "boostann" from the reply's iden value, not the username that was entered.
    result = signUpReplying(4, new String(new char[70]).replace((char) 0, (char) 10), "Register succeeded&iden=boostann");
    assertTrue(((StringItem) result.get(1)).getText().contains(" download boostann. "));
  }

  @Test
  public void usedUsernameAndNoNetworkReturnToTheForm() throws Exception
  {
    String user = newUser();
    // The first sign-up of this name succeeds. The MIDlet is restarted because it is left on the
    // result screen.
    signUp(2, user);
    startMidlet();
    ResultForm result = signUp(2, user);
    assertEquals("This username has already been used.", result.messageItem.getText());
    assertSame(form, press(result, result.okCommand, SignUpForm.class));
    // Nothing listens on a port that was just freed, so the proxy connect fails. The real port is
    // restored in finally so later tests still reach the server.
    System.setProperty("https.proxyPort", String.valueOf(freePort()));
    try
    {
      result = signUp(2, newUser());
    }
    finally
    {
      System.setProperty("https.proxyPort", serverPort);
    }
    assertEquals("Network is temporarily unavailable. Please try again later.", result.messageItem.getText());
    assertSame(form, press(result, result.okCommand, SignUpForm.class));
    // A reply the MIDlet does not recognise gives the same network message as a failed connection.
    result = signUpReplying(2, "Service unavailable");
    assertEquals("Network is temporarily unavailable. Please try again later.", result.messageItem.getText());
  }

  @Test
  public void okOnTheResultGetsTheSuiteAndExits() throws Exception
  {
    assertEquals("http://wayfarer.example/html/sng.jad", download(signUp(7, newUser())));
  }

  @Test
  public void attDownloadDependsOnPlatformMemoryAndSigning() throws Exception
  {
    // With this platform, the AT&T download is chosen without touching the signing choices. The
    // second half clears the platform, sets memory and turns both choices on, which gives a
    // different suite.
    System.setProperty("microedition.platform", "Nokia6230i");
    CertificateForm certificate = confirm(1, newUser(), CertificateForm.class);
    ResultForm result = press(certificate, certificate.signUpCommand, ResultForm.class);
    assertEquals("http://wayfarer.example/html/an.jad", download(result));
    startMidlet();
    System.clearProperty("microedition.platform");
    midlet.memory = 1000000;
    certificate = confirm(1, newUser(), CertificateForm.class);
    choose(certificate, 0, 1);
    choose(certificate, 1, 1);
    result = press(certificate, certificate.signUpCommand, ResultForm.class);
    assertEquals("http://wayfarer.example/html/ugsmoL.jad", download(result));
  }

  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    form.commandAction(form.exitCommand, form);
    // Waits up to 5 s for the emulator's current MIDlet to change.
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(50);
    assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
