/*
 * Shows the sign-up outcome and acts on OK according to the state RegisterForm set: 0 and 1 go
 * back to the profile form, 3 exits the app, and 2 builds the address of a download descriptor and
 * opens it through launchUrl. For state 2 the file name is built from several inputs: the carrier
 * selected on the profile form, the signing choice CertificateForm stored in unlock and signBy,
 * the heap total recorded at startup, and runtime probes of system properties and optional
 * classes. Other state values do nothing.
 */
package alnotor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final public class ResultForm extends Form implements CommandListener
{
  Command okCommand = null;
  public StringItem messageItem = null;
  /**
   * RegisterForm sets state through setState before showing this form; it starts at 0.
   */
  int state = 0;

  public ResultForm()
  {
    super("Wayfarer Sign Up");

    messageItem = new StringItem("", "");
    this.append(messageItem);
    okCommand = new Command("OK", Command.OK, 1);
    this.addCommand(okCommand);
    this.setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable d)
  {
    if (c == okCommand)
    {
	if (state == 0 || state == 1)
	{
        	GuestMIDlet.instance.display.setCurrent(GuestMIDlet.instance.profileForm);
	}
        else if (state == 3)
        {
		GuestMIDlet.exitApp();
        }
	else if (state == 2)
	{
		String url = "";

		String baseUrl = "http://wayfarer.example/html/";
		int carrier = GuestMIDlet.instance.profileForm.carrierChoice.getSelectedIndex();
		if (carrier == SignUpForm.VIRGIN_MOBILE) carrier = SignUpForm.VIRGIN_MOBILE_CARRIER_ID;
		// sign is "0" for the first purchase option and "1" otherwise, as stored by
		// CertificateForm.
		String sign = GuestMIDlet.instance.profileForm.unlock;
		// low-memory devices get the "L" build
		boolean lowMemory = false;
		// This is the general low-memory test: less than 1200000 bytes of total heap at startup.
		// Some branches below replace or extend it.
		if (GuestMIDlet.instance.memory < 1200000)
		{
		  lowMemory = true;
		}

		if (carrier == SignUpForm.AT_T)
		{
		    boolean bluetooth = false;
                    try
                    {
                      // Loading the Bluetooth API class by name tells whether the device has it;
                      // any Throwable, such as ClassNotFoundException, leaves bluetooth false.
                      Class.forName("javax.bluetooth.LocalDevice");
                      bluetooth = true;
                    }
                    catch (Throwable t)
                    {
                      bluetooth = false;
                    }

		    String s = "";
		    String platform = System.getProperty("microedition.platform");
		    if (platform == null) platform = "";
		    // Names are built in order: a for sign "0" or gsm otherwise, then a device part (n,
		    // se, m, or o as fallback), then b with Bluetooth, then L for low memory, and later a
		    // u prefix for signBy u. Example: sign 1, signBy u, a platform matching this first
		    // check, Bluetooth and 1000000 bytes gives ugsmnbL.jad.
		    if (platform.toLowerCase().indexOf("nokia") >= 0)
		    {
			if (bluetooth == true)
			{
			  if (sign.equals("0"))
                          {
                            s = "anb";
                          }
                          else
                          {
                            s = "gsmnb";
                          }

		        }
		        else
		        {
			  if (sign.equals("0"))
                          {
                            s = "an";
                          }
                          else
                          {
                            s = "gsmn";
                          }
		        }

		        // A further platform substring match clears lowMemory, so those devices never get
		        // the L suffix on this branch.
		        if (platform.indexOf("S60") >= 0 || platform.indexOf("s60") >= 0)
		        {//Nokia S60
		           lowMemory = false;
		        }

		        if (lowMemory == true)
		        {
		           s = s + "L";
		        }
		     }
		     else if (platform.toLowerCase().indexOf("sonyericsson") >= 0)
		     {//Sony-Ericsson
			lowMemory = false;
			// This branch discards the general test and uses its own threshold of 1048512 bytes.
			if (GuestMIDlet.instance.memory < 1048512)
			{
			  lowMemory = true;
			}

			if (bluetooth == true)
			{
			  if (sign.equals("0"))
                          {
                            s = "aseb";
                          }
                          else
                          {
                            s = "gsmseb";
                          }
		        }
			else
			{
			  if (sign.equals("0"))
                          {
                            s = "ase";
                          }
                          else
                          {
                            s = "gsmse";
                          }
			}

		        if (lowMemory == true)
		        {
		           s = s + "L";
		        }
		     }
		     else //Unknown
		     {
                   	String m = System.getProperty("device.model");

			if (m!=null && !m.equals(""))
			{
			    if (bluetooth == true)
                            {
			      if (sign.equals("0"))
                              {
                                s = "amb";
                              }
                              else
                              {
                                s = "gsmmb";
                              }
                             }
		             else
                             {
			      if (sign.equals("0"))
                              {
                                s = "am";
                              }
                              else
                              {
                                s = "gsmm";
                              }
                             }

			   	// Here the threshold can only add low memory: below 1500000 sets it, and a true
			   	// from the general test stays true. For 1300000 bytes the general test is false
			   	// and this one sets it, giving an L suffix.
			   	if (GuestMIDlet.instance.memory < 1500000)
			   	{
			           lowMemory = true;
			   	}

				if (lowMemory == true)
			   	{
			          s = s + "L";
			   	}
			}

		     }

		     // s is still empty here only when no vendor check matched and device.model is null or
		     // empty; the fallback o name uses the general low-memory result.
		     if (s.equalsIgnoreCase(""))
		     {
			if (bluetooth == true)
			{
			  if (sign.equals("0"))
                          {
                            s = "aob";
                          }
                          else
                          {
                            s = "gsmob";
                          }
			}
		        else
		        {
			  if (sign.equals("0"))
                          {
                            s = "ao";
                          }
                          else
                          {
                            s = "gsmo";
                          }
		        }

		        if (lowMemory == true)
		        {
		          s = s + "L";
		        }
		     }

		     // The u prefix applies only when sign is "1".
		     if (sign.equals("1"))
		     {
			if (GuestMIDlet.instance.profileForm.signBy.equals("u"))
			{
			  s = "u" + s;
			}
		     }

		     url = baseUrl + s + ".jad";
	    }
	    else if (carrier==2 || carrier==7 || carrier==8 || carrier==SignUpForm.VIRGIN_MOBILE_CARRIER_ID)
	    {
	       boolean gps = false;
               boolean s179 = false;
               boolean sjae = false;

               // A non-empty location API version property marks location support; the two class
               // probes below detect vendor-specific libraries.
               String v = System.getProperty("microedition.location.version");
		   	   if (v!=null && !v.equals(""))
		   	   {
                   s179 = true;
		   	   }

		       boolean loaded = false;
               try
               {
                  Class.forName("com.qualcomm.qjae.gps.Gps");
		          loaded = true;
               }
               catch (Throwable t1)
               {
           	      loaded = false;
               }
		       if (loaded == true)
		       {
                  sjae = true;
		       }

               loaded = false;
		       try
		       {
                  Class.forName("com.sprintpcs.util.System");
                  loaded = true;
               }
               catch (Throwable t1)
               {
                  loaded = false;
               }

              	if (loaded == true)
               	{
                   gps = true;
               	}

		        // The choice runs in this order: location with the second library gives s179b,
		        // location alone s179, the first library without location sqjae, and otherwise
		        // sng. These names take no memory, Bluetooth or signing parts.
		        if (s179 == true && gps == true)
		        {
			    baseUrl = baseUrl + "s179b";
		        }
		        else if (s179 == true && gps == false)
		        {
			    baseUrl = baseUrl + "s179";
		        }
		        else if (sjae == true)
		        {
		  	    baseUrl = baseUrl + "sqjae";
		        }
		        else
		        {
			     baseUrl = baseUrl + "sng";
	            }

			    url = baseUrl + ".jad";
	    }
        else
	    {
		       // Other carriers reuse the device-part scheme but always with the gsm prefix, only
		       // the general low-memory test and no extra platform checks.
		       boolean bluetooth = false;
                       try
                       {
                        Class.forName("javax.bluetooth.LocalDevice");
                        bluetooth = true;
                       }
                       catch (Throwable t)
                       {
                        bluetooth = false;
                       }

		       String s = "";
		       String platform = System.getProperty("microedition.platform");
		       if (platform == null) platform = "";
		       if (platform.toLowerCase().indexOf("nokia") >= 0)
		       {
		          if (bluetooth == true)
		          {
			     s = "gsmnb";
		          }
		          else
		          {
			     s = "gsmn";
		          }}
		       else if (platform.toLowerCase().indexOf("sonyericsson") >= 0)
		       {//Sony-Ericsson
			   if (bluetooth == true)
			   {
			       s = "gsmseb";
			   }
			   else
			   {
			       s = "gsmse";
			   }
		       }
		       else
		       {
                           String m = System.getProperty("device.model");

			   if (m!=null && !m.equals(""))
			   {
			       if (bluetooth == true)
			       {
			          s = "gsmmb";
			       }
			       else
			       {
			          s = "gsmm";
			       }
			   }

		       }

		       if (s.equals(""))
		       {
			  if (bluetooth == true)
			  {
			      s = "gsmob";
			  }
		          else
			  {
			      s = "gsmo";
			  }
		       }

		       if (lowMemory == true)
			   {
		  	       s = s + "L";
			   }

		       if (sign.equals("1"))
		       {
			  if (GuestMIDlet.instance.profileForm.signBy.equals("u"))
			  {
			     s = "u" + s;
			  }
		       }

		       url = baseUrl + s + ".jad";
		     }

	// Every branch above sets a non-empty url, so launchUrl always runs; it exits the app once the
	// platform request succeeds.
	if (url!=null && !url.equals(""))
	{
           	GuestMIDlet.instance.launchUrl(url);
	}
      }
    }
  }

  public final void setState(int x)
  {
    state = x;
  }
}
