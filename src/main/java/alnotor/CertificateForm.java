/*
 * Lets the user choose how the app's signing should be treated and records that choice in
 * profileForm.unlock and profileForm.signBy, which ResultForm later reads to pick a download. The
 * profile form calls showSignedByCarrier or showSignedByVerisign to rebuild the item list before
 * showing this form. itemStateChanged then swaps certChoice and statusItem in and out as
 * selections change. unlock becomes "0" for the first purchase option and "1" otherwise, with
 * signBy "v" or "u" for the two certChoice entries. Sign up hands control to
 * profileForm.submitRegistration, and Back returns to the profile form.
 */
package alnotor;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

final public class CertificateForm extends Form implements CommandListener, ItemStateListener
{
  Command signUpCommand = null;
  Command backCommand = null;
  /**
   * statusItem is shared by both layouts; it is removed and re-appended so it always sits after
   * whichever choice groups are shown.
   */
  StringItem statusItem = new StringItem("", "");
  private ChoiceGroup purchaseChoice = new ChoiceGroup("I purchased my phone from:", ChoiceGroup.EXCLUSIVE);
  private ChoiceGroup certChoice = new ChoiceGroup("Wayfarer", ChoiceGroup.EXCLUSIVE);

  public CertificateForm()
  {
    super("");

    purchaseChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
    purchaseChoice.append("AT&T (Cinguler).", null);
    purchaseChoice.append("Phone manufacturer.", null);
        certChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
    certChoice.append("signed by Verisign", null);
    certChoice.append("unsigned", null);

    signUpCommand = new Command("Sign up", Command.OK, 1);
    backCommand = new Command("Back", Command.EXIT, 1);
    this.addCommand(backCommand);
    this.addCommand(signUpCommand);
    this.setCommandListener(this);
    this.setItemStateListener(this);
  }

  public final void commandAction(Command c, Displayable s)
  {
    if (c == signUpCommand)
    {
        GuestMIDlet.instance.profileForm.submitRegistration();
    }
    else if (c == backCommand)
    {
        GuestMIDlet.instance.display.setCurrent(GuestMIDlet.instance.profileForm);
    }
  }

  public final void showSignedByCarrier()
  {
       // deleteAll runs first so repeated calls do not stack duplicate items; the form ends with
       // purchaseChoice at index 0 and statusItem at index 1, the layout itemStateChanged expects.
       this.deleteAll();
       this.purchaseChoice.setSelectedIndex(0, true);
       this.append(purchaseChoice);
       this.statusItem.setText("Wayfarer is signed by AT&T (Cingular).");
       this.append(this.statusItem);
       GuestMIDlet.instance.profileForm.unlock = "0";
       GuestMIDlet.instance.profileForm.signBy = "";
  }

  public final void showSignedByVerisign()
  {
       this.deleteAll();
       this.certChoice.setSelectedIndex(0, true);
       this.append(this.certChoice);
       GuestMIDlet.instance.profileForm.unlock = "1";
       GuestMIDlet.instance.profileForm.signBy = "v";
  }

  public final void itemStateChanged(Item item)
  {
    int x;
    try
    {
      if (item == this.purchaseChoice)
      {
        x = this.purchaseChoice.getSelectedIndex();
        if (x == 0)
        {
           // Index 2 is deleted before index 1 because each deletion shifts later items down; from
           // purchaseChoice, certChoice, statusItem this leaves only purchaseChoice, and
           // statusItem is then appended again.
           this.delete(2);
           this.delete(1);
           this.statusItem.setText("Wayfarer is signed by AT&T (Cingular)");
           this.append(this.statusItem);
           GuestMIDlet.instance.profileForm.unlock = "0";
           GuestMIDlet.instance.profileForm.signBy = "";
        }
        else if (x == 1)
        {
           // From purchaseChoice, statusItem this drops statusItem so certChoice can take index 1,
           // with the status text appended after it.
           this.delete(1);
           this.append(this.certChoice);
           this.certChoice.setSelectedIndex(0, true);
           this.statusItem.setText("Factory embedded Verisign Root Certificate in your phone to authenticate software publisher");
           this.append(this.statusItem);
           GuestMIDlet.instance.profileForm.unlock = "1";
           GuestMIDlet.instance.profileForm.signBy = "v";
        }
      }
      else if (item == this.certChoice)
      {
        x = this.certChoice.getSelectedIndex();
        if (x == 0)
        {
           GuestMIDlet.instance.profileForm.signBy = "v";
           this.statusItem.setText("Factory embedded Verisign Root Certificate in your phone to authenticate software publisher");
        }
        else
        {
           GuestMIDlet.instance.profileForm.signBy = "u";
           this.statusItem.setText("This is for phones with no root certificates embedded thus cannot recognize Verisign or carrier certificates. In case you re-flashed your phone, it may have wiped out root certificates.");
        }
      }
    }
    catch (Exception ex)
    {
    }
  }
}
