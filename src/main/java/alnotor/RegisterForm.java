/*
 * Posts the sign-up data to the server on a background thread and turns the reply into a
 * ResultForm screen. The caller sets postData with setPostData before submit, which starts run on
 * a new thread so the network wait does not block the UI. run sends an HTTP POST and reads the
 * whole body. It then picks a ResultForm state and message: a network failure or unrecognised
 * reply gives state 0, a reply of exists gives state 1, and a success reply gives state 2 or 3
 * depending on the carrier selected on the profile form.
 */
package alnotor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

final public class RegisterForm extends Form implements Runnable, CommandListener
{
    public Gauge progressGauge = null;
    String postData = "";

    private ResultForm resultForm;

    public RegisterForm()
    {
        super("Wayfarer Sign Up");

        // A non-interactive gauge with INDEFINITE maximum and CONTINUOUS_RUNNING value shows
        // activity while the request is pending.
        progressGauge = new Gauge("Sign up ...", false, -1, 2);
        this.append(progressGauge);

        // One ResultForm is created here and reused for every submission.
        resultForm = new ResultForm();
    }

  public final void commandAction(Command c, Displayable d)
  {
  }

  public final void submit()
  {
    Thread thd = new Thread(this);
    thd.start();
  }

  public final void run()
  {
        String url = GuestMIDlet.instance.homeUrl + "/html/mobile/mobileRegister.jsp";
        HttpConnection httpConn = null;
        InputStream is = null;
        OutputStream strmPost = null;

        boolean success = false;

        String reply = "";

        try
        {
            int code;

            // The third argument requests timeout exceptions, which land in the catch blocks and
            // produce the network message.
            httpConn = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);

            httpConn.setRequestProperty("Cache-Control", "no-cache, no-transform");
            httpConn.setRequestProperty("Connection", "close");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            httpConn.setRequestMethod(HttpConnection.POST);

            strmPost = httpConn.openOutputStream();
            // postData is written in the platform default encoding and must already be
            // form-urlencoded to match the Content-Type header.
            strmPost.write(postData.getBytes());

            code = httpConn.getResponseCode();
            if (code == HttpConnection.HTTP_OK)
            {
                is = httpConn.openInputStream();
                long length = httpConn.getLength();
                int contentLength = (int) length;
                // With no Content-Length the buffer starts at 80 bytes and doubles each time it
                // fills: 80, 160, 320. With a known length the buffer is exactly that size; once
                // it is full the next read asks for zero bytes, returns 0 and ends the loop.
                if (contentLength == -1)
                {
                    contentLength = 80;
                }
                byte[] raw = new byte[contentLength];
                int len = 0;
                int n;
                while ((n = is.read(raw, len, raw.length - len)) > 0)
                {
                    len += n;
                    if (len == raw.length && length == -1)
                    {
                        byte[] more = new byte[len * 2];
                        System.arraycopy(raw, 0, more, 0, len);
                        raw = more;
                    }
                }
                reply = new String(raw, 0, len);
                reply = reply.trim();
                System.out.println(" === reply = " + reply);

                success = true;
            }
            else
            {
                // Any non-200 status becomes an IOException so it shares the failure path.
                throw new IOException("HTTP response code: " + code);
            }
        }
        catch (IOException e)
        {
            success = false;
        }
        catch (Exception e)
        {
            success = false;
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (strmPost != null)
                {
                    strmPost.close();
                }
                if (httpConn != null)
                {
                  httpConn.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        if (success == false)
        {
            resultForm.setState(0);
            resultForm.messageItem.setText("Network is temporarily unavailable. Please try again later.");
        }
        else if (reply.equals("exists"))
        {
            resultForm.setState(1);
            resultForm.messageItem.setText("This username has already been used.");
        }
        else
        {
            int idx = reply.indexOf("Register succeeded");
            if (idx >= 0)
            {
              String message = "Your account is created. ";
              // The carrier is read from the profile form's selection when the reply arrives; the
              // VIRGIN_MOBILE list index is remapped to VIRGIN_MOBILE_CARRIER_ID so both screens
              // compare against the same ids.
              int carrier = GuestMIDlet.instance.profileForm.carrierChoice.getSelectedIndex();
              if (carrier == SignUpForm.VIRGIN_MOBILE) carrier = SignUpForm.VIRGIN_MOBILE_CARRIER_ID;

              if (carrier == SignUpForm.AT_T)
              {
                 message = message + "Select OK to install Wayfarer Mobile Suite on your phone. " +
                 "Please sign in into http://wayfarer.example from your PC to personalize your services. ";

                 resultForm.setState(2);
              }
              else if (carrier==2 || carrier==SignUpForm.T_MOBILE || carrier==7 || carrier==8 || carrier==SignUpForm.VIRGIN_MOBILE_CARRIER_ID)
              {
                 message = message + "Please sign in into http://wayfarer.example from your PC to personalize your services. " +
                 "Select OK to install Wayfarer Mobile Suite on your phone. Your carrier my have restricted the use of certain functions of your phone." +
                 " Login to wayfarer.example for download instruction if encountered problem!";

                 resultForm.setState(2);
              }
              else if (carrier==3 || carrier==4 || carrier==6)
              {
                 // the server reply carries the download name after "&iden="
                 int idenIdx = reply.indexOf("&iden=");
                 String userName = "";
				 // idenIdx > 0 requires the marker to come after some text. For a reply of
				 // Register succeeded&iden=abc the marker is at 18 and the name starts at 24,
				 // giving abc.
				 if (idenIdx > 0) userName = reply.substring(idenIdx+6);
                 resultForm.append("1. Please go to phone Menu->Java Apps->Download Apps->New Purchases to download " + userName + ". \n");
                 resultForm.append("2. If you do not see " + userName + " in the list, it is likely you have entered incorrect phone number or carrier. " +
                 "Login into http://wayfarer.example/html/, select User Profile link to correct then select Download Wayfarer link to download again.");
                 // State 3 makes OK exit the app, because the appended steps tell the user to
                 // download from the phone menu instead.
                 resultForm.setState(3);
              }
              else
              {
                 message = message + "Select OK to install Wayfarer Mobile Suite on your phone.";
                 resultForm.setState(2);
              }

              resultForm.messageItem.setText(message);
            }
            else
            {
                resultForm.setState(0);
                resultForm.messageItem.setText("Network is temporarily unavailable. Please try again later.");
            }
        }

        GuestMIDlet.instance.display.setCurrent(resultForm);
  }

  public final void setPostData(String data)
  {
        this.postData = data;
  }
}
