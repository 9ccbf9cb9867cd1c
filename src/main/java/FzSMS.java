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
    private ChoiceGroup chGroup;
    private TextField uid, pwd, sig;
    private Command Clogin, Cexit;
    private Ticker ticker;
    private static Form FLogin;
    private String[] ChString = {

        "", "",
        "", "",
        "", "",
        "", "",
        ""};
    private String[] Chst1 ={"Set News Ticker"};
    private Form f1;
    private ChoiceGroup Ch2;
    private Command Clgt,  Cexit1, Csend, clear, Cget;
    private TextField t1, t2;
    private ChoiceGroup ch;
    private String[] st = {"friendship", "love", "funny", "jokes", "inspirational", "good-night", "good morning", "birthday", "new year", "christmas", "", "other"};
    private Alert alert;
    private Command Aback, Aok, Amul;
    private Form f3;
    private TextField tm1,  tm2;
    private Command madd,  mclr,  mdne;

    public Form buildSendForm() {      

        String K = "";
        f1 = new Form("via " + chGroup.getString(chGroup.getSelectedIndex()));
        //Fetch news for the ticker if checked
        if (Ch2.isSelected(0))
                K = SmsService.FetchNews();
        //Just a stub for ticker if u dont wish to fetch news yet write whatever u wish to instead ""
        ticker = new Ticker(K);

        t1 = new TextField("Mobile", "", 500, TextField.PHONENUMBER);
        t2 = new TextField("Message", "", 500, TextField.ANY);
        ch = new ChoiceGroup("Fetch Sms", Choice.POPUP, st, null);

        Clgt = new Command("Logout", Command.SCREEN, 2);
        Cexit1 = new Command("Exit", Command.EXIT, 2);
        clear = new Command("Clear Msg", Command.OK, 2);
        Cget = new Command("Fetch Sms", Command.SCREEN, 2);
        Amul = new Command("MultiSender", Command.SCREEN, 2);
        Csend = new Command("Send", Command.OK, 2);
       
        f1.setTicker(ticker);

        f1.append(t1);
        f1.append(ch);
        f1.append(t2);
        f1.addCommand(Clgt);
        f1.addCommand(clear);
        f1.addCommand(Cexit1);
        f1.addCommand(Cget);
        f1.addCommand(Amul);
        f1.addCommand(Csend);
        f1.setCommandListener(this);
        return f1;
    }

    public Form buildMultiForm() {
        f3 = new Form("Multisender");
        tm1 = new TextField("Select From Contact", "", 500, TextField.PHONENUMBER);
        tm2 = new TextField("No's Separated by#", null, 500, TextField.PHONENUMBER);
        tm2.setPreferredSize(-1, 200);
        madd = new Command("Add", Command.OK, 0);
        mclr = new Command("Clear", Command.OK, 2);
        mdne = new Command("Done", Command.OK, 2);
        f3.append(tm1);
        f3.append(tm2);
        f3.addCommand(madd);
        f3.addCommand(mclr);
        f3.addCommand(mdne);
        f3.setCommandListener(this);
        return f3;
    }

    public Form buildLoginForm() {
        FLogin = new Form("Login");
        uid = new TextField("Phone", "", 15, TextField.PHONENUMBER);
        pwd = new TextField("Password", "", 20, TextField.PASSWORD);
        sig= new TextField("Signature(optional)","",20,TextField.ANY);
        chGroup = new ChoiceGroup("Services", Choice.POPUP, ChString, null);
        Ch2=new ChoiceGroup("", Choice.MULTIPLE, Chst1, null);
        Clogin = new Command("Login", Command.SCREEN, 2);
        Cexit = new Command("Exit", Command.EXIT, 2);      

        FLogin.append(chGroup);
        FLogin.append(uid);
        FLogin.append(pwd);
        FLogin.append(sig);
        FLogin.append(Ch2);
        FLogin.addCommand(Clogin);
        FLogin.addCommand(Cexit);
        FLogin.setCommandListener(this);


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
            user=str.substring(0,str.indexOf(":"));
            pass=str.substring(str.indexOf(":")+1,star);
            prov=str.substring(star+1,hash);
            select=str.substring(hash+1,str.indexOf("$",hash));
            sign=str.substring(str.indexOf("$",hash)+1);
      
           if(prov.equals(""))
                    chGroup.setSelectedIndex(0,true);
           else if(prov.equals(""))
                    chGroup.setSelectedIndex(1,true);
           else if(prov.equals("fullonsms"))
                    chGroup.setSelectedIndex(2,true);
           else if(prov.equals(""))
                    chGroup.setSelectedIndex(3,true);
           else if(prov.equals("sms440"))
                    chGroup.setSelectedIndex(4,true);
           else if(prov.equals(""))
                    chGroup.setSelectedIndex(5,true);
           else if(prov.equals("freesms8"))
                    chGroup.setSelectedIndex(6,true);
           else if(prov.equals("indyarocks"))
                    chGroup.setSelectedIndex(7,true);
          else if(prov.equals(""))
                    chGroup.setSelectedIndex(8,true);

           if(select.equals("yes"))
                Ch2.setSelectedIndex(0,true);
           
           uid.setString(user);
           pwd.setString(pass);   
           sig.setString(sign);
       }
         return FLogin;
    }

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
                t1.setString("");
                show(null, buildSendForm());
            }
            else if (command == Aok) {                                
                show(null, buildSendForm());
            }
        }
        else if (displayable == FLogin) {
            if (command == Clogin) {
                String news;                
                if(Ch2.isSelected(0))
                    news="yes";
                else
                    news="";        
                
                RmsStore.add(uid.getString()+":"+pwd.getString()+"*"+chGroup.getString(chGroup.getSelectedIndex())+"#"+news+"$"+sig.getString());
                show(null, buildSendForm());
            }
            else if (command == Cexit) {
                notifyDestroyed();
                destroyApp(false);
            }
         }        
         else if (displayable == f1) {
            if (command == Clgt) {
                show(null, buildLoginForm());
            }
           else if (command==Csend) {
                //Change # to , for multimode                
                String mob=t1.getString();
                mob=mob.replace('#',',');
               //Keep only the last 10 digits of a single longer number
               if(mob.length()>10 && mob.length()<15)
                   mob=mob.substring(mob.length()-10);

                String rlt = SmsService.SendSMS(uid.getString(), pwd.getString(), mob, t2.getString(), chGroup.getString(chGroup.getSelectedIndex()),sig.getString());
                show(alert(), buildSendForm());
                alert.setString(rlt);
            }
          else if (command == Cexit1) {
                destroyApp(false);
                notifyDestroyed();
            }
           else if (command == Cget) {
                t2.setString(SmsService.FetchSMS(ch.getString(ch.getSelectedIndex())));
            }
           else if (command == clear) {
                t2.setString("");
            }
          else if (command == Amul) {                 
                 show(null, buildMultiForm());
            }
      }
       else if (displayable == f3) {
            if (command == madd) {
                String cur = tm2.getString();
                String num = tm1.getString();
                if (num.length() > 10)
                    num=num.substring(num.length()-10);
                if (num.length()==10) {
                    if (cur.equals(""))
                        cur = cur + num;
                    else
                         cur = cur + "#" + num;
                    tm2.setString(cur);
                    tm1.setString("");
                }
            }
            else if (command == mclr) {
                tm1.setString("");
                tm2.setString("");
            }
            else if (command == mdne) {
                show(null, buildSendForm());
                t1.setString(tm2.getString());
            }
        }
    }

    private void show(Alert alertBox, Displayable next) {
        Display localDisplay = Display.getDisplay(this);
        if (alertBox == null) {
            localDisplay.setCurrent(next);
        } else {
            localDisplay.setCurrent(alertBox, next);
        }
    }
}
