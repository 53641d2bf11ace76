/*
 * Edits the location part of the profile. loadProfile copies the profile's current values into the
 * fields, and Save validates the input and writes it back into the same SignUpForm before
 * returning to it. Nothing is written until both checks pass, and Cancel leaves the profile
 * unchanged. The form keeps the SignUpForm passed to the constructor and reads and writes that
 * object directly.
 */
package alnotor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final public class LocationForm extends Form implements CommandListener
{
  Command saveCommand = null;
  Command cancelCommand = null;
  SignUpForm profile = null;

  TextField firstName = null;
  TextField lastName = null;
  TextField company = null;
  TextField address;
  TextField city;
  TextField state;
  TextField zip;
  ChoiceGroup addressType = null;
  ChoiceGroup country = null;

  public LocationForm(SignUpForm data)
  {
    super("MyLocation");

    profile = data;

    addressType = new ChoiceGroup("Address type:", ChoiceGroup.POPUP);
    addressType.append("Home", null);
    addressType.append("Work", null);
    addressType.append("Other", null);
    this.append(addressType);
    addressType.notifyStateChanged();

    firstName = new TextField("Location first name:", "", 80, TextField.NON_PREDICTIVE);
    this.append(firstName);
    lastName = new TextField("Location last name:", "", 80, TextField.NON_PREDICTIVE);
    this.append(lastName);
    company = new TextField("Location company name:", "", 80, TextField.NON_PREDICTIVE);
    this.append(company);

    address = new TextField("Addr:", "", 80, TextField.NON_PREDICTIVE);
    this.append(address);
    city = new TextField("City:", "", 80, TextField.NON_PREDICTIVE);
    this.append(city);
    state = new TextField("State:", "", 80, TextField.NON_PREDICTIVE);
    this.append(state);
    zip = new TextField("ZIP/Postal code:", "", 10, TextField.NON_PREDICTIVE);
    this.append(zip);
    country = new ChoiceGroup("Country:", ChoiceGroup.POPUP);
    country.append("USA", null);
    country.append("Canada", null);
    country.append("Mexico", null);
    country.append("Puerto Rico", null);
    this.append(country);

    saveCommand = new Command("Save", Command.OK, 1);
    cancelCommand = new Command("Cancel", Command.EXIT, 1);
    this.addCommand(saveCommand);
    this.addCommand(cancelCommand);
    this.setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable d)
  {
    if (c == cancelCommand)
    {
        GuestMIDlet.instance.display.setCurrent(GuestMIDlet.instance.profileForm);
    }
    else if (c == saveCommand)
    {
        String tmpFirstName = firstName.getString();
        String tmpLastName = lastName.getString();
        String tmpCompany = company.getString();
        // At least one of the three name fields must be non-empty; they are not trimmed, so a
        // field holding only spaces passes this check.
        if (tmpFirstName.equals("") && tmpLastName.equals("") && tmpCompany.equals(""))
        {
           Alert alert = new Alert("Error", "Please enter location first name, last name, or company name", null, AlertType.WARNING);
           alert.setTimeout(Alert.FOREVER);
           // Showing an alert without a next screen brings this form back once it is dismissed, so
           // the entered values remain for correction.
           GuestMIDlet.instance.display.setCurrent(alert);
           return;
        }

        // Address parts are trimmed both before checking and before they are stored.
        String tmpStreet = address.getString().trim();
        String tmpCity = city.getString().trim();
        String tmpState = state.getString().trim();
        String tmpZip = zip.getString().trim();
        int idx = country.getSelectedIndex();
        // A popup group with items always has exactly one selected index, so getString returns one
        // of the appended country labels.
        String tmpCountry = country.getString(idx);
        // With an empty ZIP, input passes only when street, city and state are all empty or when
        // city and state are both filled. Street alone or street plus state is rejected, while
        // city plus state, or all three, is accepted. A non-empty ZIP always passes. Example:
        // street filled, city empty, state filled, ZIP empty matches the fourth term and is
        // refused.
        if ((tmpStreet.equals("") && tmpCity.equals("") && !tmpState.equals("") && tmpZip.equals("")) || (tmpStreet.equals("") && !tmpCity.equals("") && tmpState.equals("") && tmpZip.equals("")) || (!tmpStreet.equals("") && tmpCity.equals("") && tmpState.equals("") && tmpZip.equals("")) || (!tmpStreet.equals("") && tmpCity.equals("") && !tmpState.equals("") && tmpZip.equals("")) || (!tmpStreet.equals("") && !tmpCity.equals("") && tmpState.equals("") && tmpZip.equals("")))
        {
           Alert alert = new Alert("Error", "The address is incomplete.", null, AlertType.WARNING);
           alert.setTimeout(Alert.FOREVER);
           GuestMIDlet.instance.display.setCurrent(alert);
           return;
        }

        idx = addressType.getSelectedIndex();
        String addrType = addressType.getString(idx);

        profile.firstName = tmpFirstName;
        profile.lastName = tmpLastName;
        profile.company = tmpCompany;
        profile.addressType = addrType;
        profile.address = tmpStreet;
        profile.city = tmpCity;
        profile.state = tmpState;
        profile.zip = tmpZip;
        profile.country = tmpCountry;

        GuestMIDlet.instance.display.setCurrent(profile);
    }
  }

  public final void loadProfile()
  {
      // Call this before showing the form so the fields reflect the profile; setString overwrites
      // any unsaved edits.
      firstName.setString(profile.firstName);
      lastName.setString(profile.lastName);
      company.setString(profile.company);
      address.setString(profile.address);
      city.setString(profile.city);
      state.setString(profile.state);
      zip.setString(profile.zip);

      String type = profile.addressType;
      // Labels are matched against the strings the constructor appends; an unmatched value leaves
      // the current selection as it is.
      if (type.equals("Home"))
          addressType.setSelectedIndex(0, true);
      else if (type.equals("Work"))
          addressType.setSelectedIndex(1, true);
      else if (type.equals("Other"))
          addressType.setSelectedIndex(2, true);

      String cntry = profile.country;
      if (cntry.equals("USA"))
          country.setSelectedIndex(0, true);
      else if (cntry.equals("Canada"))
          country.setSelectedIndex(1, true);
      else if (cntry.equals("Mexico"))
          country.setSelectedIndex(2, true);
      else if (cntry.equals("Puerto Rico"))
          country.setSelectedIndex(3, true);
  }
}
