/*
 * Shows a message and, on OK, returns to the profile form with focus moved to the field named by
 * target, so an error can point at the input that caused it.
 */
package alnotor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final public class InfoForm extends Form implements CommandListener
{
  Command okCommand = null;
  public StringItem infoItem = null;
  /**
   * target codes: 1 carrier choice, 2 phone, 3 username, 4 password, 5 confirm password; any other
   * value only returns to the form. The value persists until setTarget changes it.
   */
  int target = 0;

  public InfoForm()
  {
    super("Info");
    infoItem = new StringItem("", "");
    this.append(infoItem);
    okCommand = new Command("OK", Command.OK, 1);
    this.addCommand(okCommand);
    this.setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable d)
  {
    if (c == okCommand)
    {
        // The profile form is made current first; setCurrentItem then scrolls to and focuses the
        // chosen item on it.
        GuestMIDlet.instance.display.setCurrent(GuestMIDlet.instance.profileForm);
        if (target == 1)
        {
          GuestMIDlet.instance.display.setCurrentItem(GuestMIDlet.instance.profileForm.carrierChoice);
        }
        else if (target == 2)
        {
          GuestMIDlet.instance.display.setCurrentItem(GuestMIDlet.instance.profileForm.phoneField);
        }
       else if (target == 3)
       {
          GuestMIDlet.instance.display.setCurrentItem(GuestMIDlet.instance.profileForm.usernameField);
       }
       else if (target == 4)
       {
          GuestMIDlet.instance.display.setCurrentItem(GuestMIDlet.instance.profileForm.passwordField);
       }
       else if (target == 5)
       {
          GuestMIDlet.instance.display.setCurrentItem(GuestMIDlet.instance.profileForm.confirmPasswordField);
       }
    }
  }

  public final void setTarget(int idx)
  {
      target = idx;
  }
}
