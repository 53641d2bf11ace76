/*
 * Runs the sign-up screen, where the user picks a mobile carrier, enters a 10-digit phone number,
 * an ID and a password twice, and can open a location screen for a default address. Next checks
 * the fields in order and stops at the first failure, showing the shared error form. When every
 * check passes, an alert asks the user to confirm the carrier. Yes then goes to the certificate
 * form for AT&T or T-Mobile, or else calls submitRegistration, which form-encodes all values into
 * one POST body for the register form. Every screen change goes through
 * GuestMIDlet.instance.display.
 */
package alnotor;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final public class SignUpForm extends Form
    implements ItemCommandListener, CommandListener
{
    Command exitCommand = null;
    Command nextCommand = null;
    /**
     * The Yes and No commands are created the first time the carrier alert is built and are reused
     * after that, so they stay null until Next has passed every check.
     */
    Command yesCommand = null;
    Command noCommand = null;
    Command selectCommand = null;
    ChoiceGroup carrierChoice = null;
    TextField phoneField;
    TextField usernameField;
    TextField passwordField;
    TextField confirmPasswordField;
    StringItem locationItem;
    /**
     * These screens are created the first time they are needed and reused after that, so whatever
     * a screen holds carries over between visits.
     */
    CertificateForm carrierForm = null;
    LocationForm locationForm = null;
    RegisterForm submitForm = null;
    InfoForm errorForm = null; 

    /**
     * These values are sent as-is in submitRegistration, and each starts as an empty string, so an
     * unset field is posted as an empty value rather than "null".
     */
    public String unlock;
    public String signBy;
    public String addressType;
    public String firstName;
    public String lastName;
    public String company;
    public String address;
    public String city;
    public String state;
    public String zip;
    public String country;

    public SignUpForm() {
	super("LifeInPocket Sign Up");
        unlock = "0";
        signBy = "";
        addressType = "";
	firstName = ""; lastName = ""; company = ""; address = ""; city = "";
	state = ""; zip = ""; country = "";
	try {
	    buildForm();
	} catch(Exception ex) {
	}
    }

    /**
     * Handles the form's own commands and the carrier alert's commands. Yes and No are checked
     * first; the Exit/Next chain after them cannot match those commands.
     */
    public final void commandAction(Command cmd, Displayable s) {
        if(cmd == yesCommand) {
            // The selection is read again here, because the user confirmed the value chosen when
            // Next was pressed.
            int n = carrierChoice.getSelectedIndex();
            unlock = "0";
            signBy = "";
            // AT&T is list position 1 and T-Mobile is position 5, so these two carriers go to the
            // certificate screen instead of submitting now.
            if(n == AT_T || n == T_MOBILE) {
                if(carrierForm == null) carrierForm = new CertificateForm();
                if(n == AT_T) {
                    carrierForm.setTitle("AT&T (Cingular)");
                    carrierForm.showSignedByCarrier();
                } else {
                    if(n == T_MOBILE) carrierForm.setTitle("T-Mobile");
                    carrierForm.showSignedByVerisign();
                }
                GuestMIDlet.instance.display.setCurrent(carrierForm);
                return;
            }
            submitRegistration();
	} else if(cmd == noCommand) {
            // Returns from the alert to this form with focus on the carrier list, so the user can
            // choose again.
            GuestMIDlet.instance.display.setCurrent(this);
            GuestMIDlet.instance.display.setCurrentItem(carrierChoice);
        }
	if(cmd == exitCommand) {
	    try {
		GuestMIDlet.instance.destroyApp(true);
		GuestMIDlet.instance.notifyDestroyed();
	    } catch(Exception ex) {
	    }
	} else if(cmd == nextCommand) {
            int n = carrierChoice.getSelectedIndex();
            // Position 0 is the "Select your carrier" prompt, so it counts as no choice.
            if(n == 0) {
                showError("Please select the carrier", 1);
                return;
	    }            
	    // The number is trimmed before the length check, so ten digits with spaces around them
	    // still pass, but a number with an internal space does not.
	    String temp =  phoneField.getString().trim();
	    if(temp.equals("")) {
		showError("Please enter your mobile phone number", 2);
		return;
	    } else if(temp.length() != 10) {
		showError("The mobile phone number should be 10 digits long with area code", 2);
		return;
 	    }
	    temp = usernameField.getString().trim();
	    if(temp.equals("")) {
		showError("Please enter username", 3);
		return;
	    }
	    // Both passwords are trimmed before they are compared, so leading or trailing spaces never
	    // cause a mismatch.
	    String passwd = passwordField.getString().trim();
	    String cfmpwd = confirmPasswordField.getString().trim();
	    if(passwd.equals("")) {
	        showError("Please enter password", 4);
		return;
	    } else if(passwd.length() < 4) {
		showError("The password should not less than 4 letters", 4);
		return;
	    } else if(cfmpwd.equals("")) {
	        showError("Please re-enter password", 5);
		return;
	    } else if (!passwd.equals(cfmpwd)) {
	        showError("Please verify password", 5);
	        return;
	    }
	    String mobile = carrierChoice.getString(n);
	    Alert carrierAlert = new Alert(
		"Carrier",
		new StringBuffer().append("Please confirm ")
                .append(mobile)
                .append(" is your mobile phone carrier.")
                .toString(),
		null, 
		AlertType.CONFIRMATION
            );
            if(yesCommand == null) {
            	yesCommand = new Command("Yes", Command.OK, 1);
            	noCommand = new Command("No", Command.EXIT, 1);
            }
            carrierAlert.addCommand(yesCommand);
            carrierAlert.addCommand(noCommand);
            carrierAlert.setCommandListener(this);
            GuestMIDlet.instance.display.setCurrent(carrierAlert);
        }
    }

    /**
     * Only the Select command on the MyLocation link does anything here. The location form gets
     * this form so it has somewhere to report back, and loadProfile runs on every visit.
     */
    public final void commandAction(Command cmd, Item item) {
        if((cmd == selectCommand) && (item == locationItem)) {
            if(locationForm == null) locationForm = new LocationForm(this);
            locationForm.loadProfile();
            GuestMIDlet.instance.display.setCurrent(locationForm);
        }
    }

    /**
     * These are positions in carrierChoice, fixed by the order of the append calls in buildForm;
     * inserting or reordering a carrier moves them.
     */
    static final int AT_T = 1;
    static final int T_MOBILE = 5;
    static final int VIRGIN_MOBILE = 9;
    static final int VIRGIN_MOBILE_CARRIER_ID = 10;

    private void buildForm() {
        // The carrier list is filled in a fixed order that the AT_T, T_MOBILE and VIRGIN_MOBILE
        // positions depend on.
        carrierChoice = new ChoiceGroup("", ChoiceGroup.POPUP);
        carrierChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
	carrierChoice.append("Select your carrier", null);
        Image img = null;
        try {
	    // If an image cannot be loaded, it stays null and the carrier is appended without an icon,
	    // so a missing resource never stops the list from being built.
	    img = Image.createImage("/att.png");
	} catch(IOException ex) {}
        carrierChoice.append("AT&T (Cingular)", img);
	Image img1 = null;
	try {
	    img1 = Image.createImage("/sprint.png");
	} catch(IOException ex1) {}
	carrierChoice.append("Sprint", img1);
	// Sprint and Nextel share the same icon.
	carrierChoice.append("Nextel (Sprint)", img1);
	Image img2 = null;
	try {
	    img2 = Image.createImage("/boost.png");
	} catch(IOException ex1) {}
	carrierChoice.append("Boost Mobile", img2);
	Image img3 = null;
	try {
	    img3 = Image.createImage("/Tmobile.png");
	} catch(IOException ex1) {}
	carrierChoice.append("T-Mobile", img3);
	Image img4 = null;
	try {
	    img4 = Image.createImage("/southernLINC.png");
	} catch(IOException ex1) {}
        carrierChoice.append("Southern LINC", img4);
	Image img5 = null;
	try {
	    img5 = Image.createImage("/qwest.png");
	} catch(IOException ex1) {}
        carrierChoice.append("Qwest Wireless", img5);
	Image img6 = null;
	try {
	    img6 = Image.createImage("/helio.png");
        } catch(IOException ex1) {}
        carrierChoice.append("Helio", img6);
	Image img7 = null;
	try {
	    img7 = Image.createImage("/virginM.png");
        } catch(IOException ex1) {}
        carrierChoice.append("Virgin Mobile", img7);
	append(carrierChoice);
        // The 10-character limit on this field matches the 10-digit check that Next performs.
        phoneField = new TextField("Mobile phone with area code:", "", 10, TextField.PHONENUMBER);
	append(phoneField);
	usernameField = new TextField("LifInPocket ID:", "", 15, TextField.NON_PREDICTIVE);
	append(usernameField);
	passwordField = new TextField("Password:", "", 15, TextField.NON_PREDICTIVE);
	append(passwordField);
	confirmPasswordField = new TextField("Re-enter Password:", "", 15, TextField.NON_PREDICTIVE);
	append(confirmPasswordField);
	selectCommand = new Command("Select", Command.ITEM, 0);
        locationItem = new StringItem("(Optional)", "MyLocation", Item.HYPERLINK);
        locationItem.setItemCommandListener(this);
        locationItem.setDefaultCommand(selectCommand);
        // LAYOUT_2 turns on the newer layout rules, so the link sits on its own line, aligned
        // left.
        locationItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
	append(locationItem);
	append("Default address for Location Based Services e.g. Realtime Traffic Report, Nearby Restaurant Search when not using GPS");
	nextCommand = new Command("Next", Command.OK, 1);
	exitCommand = new Command("Exit", Command.EXIT, 1);
	addCommand(nextCommand);
	addCommand(exitCommand);
	setCommandListener(this);
	// One error form is shared by every validation failure and only gets a new message and target
	// each time.
	errorForm = new InfoForm();
    }

    /**
     * Percent-encodes a value for an application/x-www-form-urlencoded body. The string is first
     * turned into UTF-8 bytes, or the platform default if UTF-8 is unsupported. A null input gives
     * an empty string.
     */
    private static String formEncode(String s) {
        if(s == null) return "";
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch(IOException ex) {
            b = s.getBytes();
        }
        StringBuffer sb = new StringBuffer(b.length);
        for(int i = 0; i < b.length; i++) {
            // Masking with 0xFF turns signed bytes into 0–255, so multibyte characters encode
            // correctly. For example, é becomes the bytes C3 A9 and is written as %C3%A9.
            int c = b[i] & 0xFF;
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if(c == ' ') {
                sb.append('+');
            } else {
                // The high and low nibbles index the hex table. For example, & is 0x26, giving 2
                // and 6, so it is written as %26. A space is written as + instead.
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4))
                  .append("0123456789ABCDEF".charAt(c & 0x0F));
            }
        }
        return sb.toString();
    }

    /**
     * The target numbers follow the order in which the fields are appended: 1 is the carrier list,
     * 2 the phone, 3 the username, 4 the password and 5 the re-entered password.
     */
    private void showError(String msg, int target) {
	errorForm.infoItem.setText(msg);
        errorForm.setTarget(target);
        GuestMIDlet.instance.display.setCurrent(errorForm);
    }

    /**
     * Builds the POST body from the current field values and the public address strings, then
     * shows the register form and starts its submit. This can run straight from the Yes command,
     * and it is public so other code can also trigger it.
     */
    public final void submitRegistration() {
        int n = carrierChoice.getSelectedIndex();
        // the carrier id sent for Virgin Mobile differs from its list position
        if(n == VIRGIN_MOBILE) n = VIRGIN_MOBILE_CARRIER_ID;
        // The phone, username and password are sent as they appear in the fields, untrimmed, while
        // validation checked trimmed copies. carrierID and memory are appended without encoding.
        String postData =  new StringBuffer()
        .append("region=").append("1")
	.append("&ph=").append(formEncode(phoneField.getString()))
	.append("&unlock=").append(formEncode(unlock))
	.append("&signby=").append(formEncode(signBy))
	.append("&carrierID=").append(n)
	.append("&username=").append(formEncode(usernameField.getString()))
	.append("&pwd=").append(formEncode(passwordField.getString()))
	.append("&addrType=").append(formEncode(addressType))
	.append("&first=").append(formEncode(firstName))
	.append("&last=").append(formEncode(lastName))
	.append("&company=").append(formEncode(company))
	.append("&addr=").append(formEncode(address))
		.append("&city=").append(formEncode(city))
	.append("&state=").append(formEncode(state))
	.append("&zip=").append(formEncode(zip))
	.append("&country=").append(formEncode(country))
        .append("&memory=").append(GuestMIDlet.instance.memory)
        .toString();
        if(submitForm == null) submitForm = new RegisterForm();
        submitForm.setPostData(postData);
        GuestMIDlet.instance.display.setCurrent(submitForm);
	// setPostData must run before submit so the request carries this body, and the form is shown
	// first so it is on screen while the submit runs.
	submitForm.submit();
    }
}
