/*
 * Keeps the running MIDlet in a static instance that every form uses to reach the Display, the
 * shared profileForm, the server base URL and the heap total recorded at start. startApp builds
 * and shows the profile form, and launchUrl passes a URL to the platform and then exits.
 */
package alnotor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GuestMIDlet extends MIDlet
{
	Display display = null;
	public String homeUrl = "";
	SignUpForm profileForm = null;

	public long memory = 0;

	static GuestMIDlet instance;

  public GuestMIDlet()
	{
		instance = this;

		display = Display.getDisplay(this);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void startApp()
	{
		memory = Runtime.getRuntime().totalMemory();
		homeUrl = "https://wayfarer.example";
		profileForm = new SignUpForm();
		display.setCurrent(profileForm);
	}

	public static void exitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public final void launchUrl(String url)
	{
		try
		{
			// If platformRequest throws, the exception is swallowed and exitApp is skipped, so the
			// app stays open.
			platformRequest(url);
			exitApp();
		}
		catch(Exception ex)
		{
		}
	}
}
