/*
 * Runs a three-screen SMS client: a login form, a send form and a form for building a list of
 * numbers. One command listener handles every command and tells the screens apart by comparing the
 * source Displayable by identity. On login, the phone, password, service, ticker choice and
 * signature are saved as one delimited record through RmsStore, and each build of the login form
 * parses the newest record to prefill itself. The send form passes those fields and the chosen
 * service to SmsService and shows the reply in an alert over a newly built send form. Each build
 * method replaces the shared widget fields with new instances.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class FzSMS extends MIDlet implements CommandListener {
    private ChoiceGroup chService;
    private TextField uid, pwd, sig;
    private Command Clogin, Cexit;
    private Ticker ticker;
    /**
     * Static, unlike the other forms, and compared by identity in commandAction to route the login
     * and exit commands.
     */
    private static Form FLogin;
    /**
     * Popup labels for the services; the selected label is sent as the provider and stored in the
     * login record, and buildLoginForm restores the selection by position, indexes 0 to 8.
     */
    private String[] serviceNames = {

        "", "",
        "", "",
        "", "",
        "", "",
        ""};
    /**
     * Holds one entry, so index 0 of chNews is the only ticker choice that is tested.
     */
    private String[] newsOptions ={"Set News Ticker"};
    private Form FSend;
    private ChoiceGroup chNews;
    private Command Clogout,  Cexit1, Csend, clear, Cget;
    private TextField mobile, message;
    private ChoiceGroup chCategory;
    /**
     * Category names passed unchanged to SmsService.FetchSMS to get a ready-made message.
     */
    private String[] categories = {"friendship", "love", "funny", "jokes", "inspirational", "good-night", "good morning", "birthday", "new year", "christmas", "", "other"};
    private Alert alert;
    private Command Aback, Aok, Cmulti;
    private Form FMulti;
    private TextField contact,  numbers;
    private Command madd,  mclr,  mdne;

    /**
     * Builds a new send form on every call, so any number or message already typed is lost;
     * callers that need a value, like the Done handler, set it afterwards. It reads chService and
     * chNews, so buildLoginForm must have run first, and with the news box ticked it waits for a
     * network fetch before returning.
     */
    public Form buildSendForm() {      

        String news = "";
        FSend = new Form("via " + chService.getString(chService.getSelectedIndex()));
        //Fetch news for the ticker if checked
        if (chNews.isSelected(0))
                news = SmsService.FetchNews();
        //Just a stub for ticker if u dont wish to fetch news yet write whatever u wish to instead ""
        ticker = new Ticker(news);

        // The number list from the multi form, joined by '#', is copied in here, so the limit is
        // 500 characters rather than one number's length.
        mobile = new TextField("Mobile", "", 500, TextField.PHONENUMBER);
        message = new TextField("Message", "", 500, TextField.ANY);
        chCategory = new ChoiceGroup("Fetch Sms", Choice.POPUP, categories, null);

        Clogout = new Command("Logout", Command.SCREEN, 2);
        Cexit1 = new Command("Exit", Command.EXIT, 2);
        clear = new Command("Clear Msg", Command.OK, 2);
        Cget = new Command("Fetch Sms", Command.SCREEN, 2);
        Cmulti = new Command("MultiSender", Command.SCREEN, 2);
        Csend = new Command("Send", Command.OK, 2);
       
        FSend.setTicker(ticker);

        FSend.append(mobile);
        FSend.append(chCategory);
        FSend.append(message);
        FSend.addCommand(Clogout);
        FSend.addCommand(clear);
        FSend.addCommand(Cexit1);
        FSend.addCommand(Cget);
        FSend.addCommand(Cmulti);
        FSend.addCommand(Csend);
        FSend.setCommandListener(this);
        return FSend;
    }

    /**
     * Builds the list screen: Add moves one number from contact into the '#'-separated numbers
     * field, and Done copies the list to the send form.
     */
    public Form buildMultiForm() {
        FMulti = new Form("Multisender");
        contact = new TextField("Select From Contact", "", 500, TextField.PHONENUMBER);
        numbers = new TextField("No's Separated by#", null, 500, TextField.PHONENUMBER);
        // A width of -1 keeps the default width while asking for 200 pixels of height, so the list
        // has room.
        numbers.setPreferredSize(-1, 200);
        // Priority 0 is the most important of the three, so devices tend to place Add first.
        madd = new Command("Add", Command.OK, 0);
        mclr = new Command("Clear", Command.OK, 2);
        mdne = new Command("Done", Command.OK, 2);
        FMulti.append(contact);
        FMulti.append(numbers);
        FMulti.addCommand(madd);
        FMulti.addCommand(mclr);
        FMulti.addCommand(mdne);
        FMulti.setCommandListener(this);
        return FMulti;
    }

    /**
     * Builds the login form, then opens the store and prefills the fields from the most recently
     * saved login when one exists.
     */
    public Form buildLoginForm() {
        FLogin = new Form("Login");
        uid = new TextField("Phone", "", 15, TextField.PHONENUMBER);
        pwd = new TextField("Password", "", 20, TextField.PASSWORD);
        sig= new TextField("Signature(optional)","",20,TextField.ANY);
        chService = new ChoiceGroup("Services", Choice.POPUP, serviceNames, null);
        chNews=new ChoiceGroup("", Choice.MULTIPLE, newsOptions, null);
        Clogin = new Command("Login", Command.SCREEN, 2);
        Cexit = new Command("Exit", Command.EXIT, 2);      

        FLogin.append(chService);
        FLogin.append(uid);
        FLogin.append(pwd);
        FLogin.append(sig);
        FLogin.append(chNews);
        FLogin.addCommand(Clogin);
        FLogin.addCommand(Cexit);
        FLogin.setCommandListener(this);


        // open must come first because read uses the static record store that open sets.
        RmsStore.open();
        String str=RmsStore.read();
        String user=null;
        String pass=null;
        String prov=null;
        String select=null;
        String sign=null;
       if(str!=null){
            //the password may hold the separators too: the service stands between the first '#' after a '*' and the last '*' before it
            int hash=str.indexOf("#",str.indexOf("*",str.indexOf(":")));
            int star=str.lastIndexOf('*',hash);
            // For example, 98765:p*w*svc#yes$sig yields user 98765, pass p*w, prov svc, select yes
            // and sign sig, because hash is the first '#' after the first '*' and star is the last
            // '*' before it.
            user=str.substring(0,str.indexOf(":"));
            pass=str.substring(str.indexOf(":")+1,star);
            prov=str.substring(star+1,hash);
            select=str.substring(hash+1,str.indexOf("$",hash));
            sign=str.substring(str.indexOf("$",hash)+1);
      
           // Restores the popup selection from the stored service name; the branches are tested in
           // order, so the first match wins.
           if(prov.equals(""))
                    chService.setSelectedIndex(0,true);
           else if(prov.equals(""))
                    chService.setSelectedIndex(1,true);
           else if(prov.equals("fullonsms"))
                    chService.setSelectedIndex(2,true);
           else if(prov.equals(""))
                    chService.setSelectedIndex(3,true);
           else if(prov.equals("sms440"))
                    chService.setSelectedIndex(4,true);
           else if(prov.equals(""))
                    chService.setSelectedIndex(5,true);
           else if(prov.equals("freesms8"))
                    chService.setSelectedIndex(6,true);
           else if(prov.equals("indyarocks"))
                    chService.setSelectedIndex(7,true);
          else if(prov.equals(""))
                    chService.setSelectedIndex(8,true);

           // Only the exact text yes ticks the box; Login stores yes or empty text.
           if(select.equals("yes"))
                chNews.setSelectedIndex(0,true);
           
           uid.setString(user);
           pwd.setString(pass);   
           sig.setString(sign);
       }
         return FLogin;
    }

    /**
     * Creates the alert once and reuses it for every result. Both commands read Back, and either
     * one rebuilds the send form. The timeout is given in milliseconds.
     */
    public Alert alert() {
        if (alert == null) {
            alert = new Alert("alert", null, null, null);
            Aback = new Command("Back", Command.BACK, 2);
            Aok = new Command("Back", Command.SCREEN, 2);
            alert.addCommand(Aback);
            alert.addCommand(Aok);
            alert.setCommandListener(this);
            alert.setTimeout(2);
        }
        return alert;
    }

    /**
     * Also runs when the MIDlet resumes from pause, so the login form is rebuilt and prefilled
     * again.
     */
    public void startApp() {
        show(null, buildLoginForm());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command command, Displayable displayable) {
        if (displayable == alert) {
            if (command == Aback) {
                mobile.setString("");
                show(null, buildSendForm());
            }
            else if (command == Aok) {                                
                show(null, buildSendForm());
            }
        }
        else if (displayable == FLogin) {
            // Each login adds a new record instead of overwriting one, and read returns the last,
            // so the latest login is the one restored.
            if (command == Clogin) {
                String news;                
                if(chNews.isSelected(0))
                    news="yes";
                else
                    news="";        
                
                // Record layout is phone:password*service#news$signature, which the parser in
                // buildLoginForm splits apart again.
                RmsStore.add(uid.getString()+":"+pwd.getString()+"*"+chService.getString(chService.getSelectedIndex())+"#"+news+"$"+sig.getString());
                show(null, buildSendForm());
            }
            else if (command == Cexit) {
                notifyDestroyed();
                destroyApp(false);
            }
         }        
         else if (displayable == FSend) {
            if (command == Clogout) {
                // Rebuilding the login form reloads the saved record, so logout shows the last
                // login again.
                show(null, buildLoginForm());
            }
           else if (command==Csend) {
                //Change # to , for multimode                
                String mob=mobile.getString();
                // The multi form joins numbers with '#', and commas take their place here before
                // the request is built.
                mob=mob.replace('#',',');
               //Keep only the last 10 digits of a single longer number
               if(mob.length()>10 && mob.length()<15)
                   mob=mob.substring(mob.length()-10);

                // Uses the login form's fields, which stay valid because that form is only rebuilt
                // on logout.
                String rlt = SmsService.SendSMS(uid.getString(), pwd.getString(), mob, message.getString(), chService.getString(chService.getSelectedIndex()),sig.getString());
                // alert() has created the alert by this point, so setting its text after show
                // still updates the alert on screen.
                show(alert(), buildSendForm());
                alert.setString(rlt);
            }
          else if (command == Cexit1) {
                destroyApp(false);
                notifyDestroyed();
            }
           else if (command == Cget) {
                // Replaces the message text with the server reply for the chosen category, or with
                // Server Not Responding on failure.
                message.setString(SmsService.FetchSMS(chCategory.getString(chCategory.getSelectedIndex())));
            }
           else if (command == clear) {
                message.setString("");
            }
          else if (command == Cmulti) {                 
                 show(null, buildMultiForm());
            }
      }
       else if (displayable == FMulti) {
            // Keeps the last 10 characters of the entry and appends it only if exactly 10 remain,
            // using '#' between numbers. For example, +919876543210 adds 9876543210, while a
            // 7-digit entry is ignored and stays in the field.
            if (command == madd) {
                String cur = numbers.getString();
                String num = contact.getString();
                if (num.length() > 10)
                    num=num.substring(num.length()-10);
                if (num.length()==10) {
                    if (cur.equals(""))
                        cur = cur + num;
                    else
                         cur = cur + "#" + num;
                    numbers.setString(cur);
                    contact.setString("");
                }
            }
            else if (command == mclr) {
                contact.setString("");
                numbers.setString("");
            }
            else if (command == mdne) {
                // The send form must be built before its number is set, because building it
                // replaces mobile with an empty field.
                show(null, buildSendForm());
                mobile.setString(numbers.getString());
            }
        }
    }

    /**
     * With an alert, setCurrent shows it first and moves to next when it is dismissed; otherwise
     * next is shown at once.
     */
    private void show(Alert alertBox, Displayable next) {
        Display display = Display.getDisplay(this);
        if (alertBox == null) {
            display.setCurrent(next);
        } else {
            display.setCurrent(alertBox, next);
        }
    }
}
