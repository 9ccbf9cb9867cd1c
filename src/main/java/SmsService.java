/*
 * Network helpers. Each operation builds a site and query string and passes them to sendHttpGet,
 * which returns the whole response body as text. SendSMS adds the signature, URL-encodes the
 * password and message, and turns the gateway's numeric reply codes into status text. Network
 * failures come back as the text Server Not Responding instead of exceptions.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class SmsService {

    static String FetchSMS(String cat){
        String site="";
        String query=""+cat+""+xorString("");
        return sendHttpGet(site, query);
    }

     static String FetchNews(){
        String site=""+xorString("");
        String query="";
        return sendHttpGet(site, query);
    }

     static String SendSMS(String uid,String password,String phone,String msg,String provider,String signature){

        String site = "http://sms-gateway.example/sms/sms.aspx";
        // A non-empty signature is added after a dash before encoding, so it becomes part of the
        // message.
        if(!signature.equals(""))
            msg=msg+"-"+signature;
        String query = "?uid=" + uid + "" + SmsService.urlEncode(password) + "&phone=" + phone + "&msg=" + SmsService.urlEncode(msg) + "&provider=" + provider;

        String result=sendHttpGet(site, query);

        // Only exact matches are translated; any other reply, including Server Not Responding, is
        // returned unchanged.
        if(result.equals("-1"))
            result="Sms Not Send :(";
        else if(result.equals("1"))
            result="Sms Sent Sucessfully :)";
        else if(result.equals("-2"))
          result="Invalid UserName :(";
        else if(result.equals("-3"))
            result="Invalid Message Text :(";
        else if(result.equals("-4"))
          result="Login Failed :(";
        
       return result;
    }   
     
    /**
     * Reads the reply one byte at a time and casts each byte to a char, so multi-byte text is not
     * decoded. Any exception adds a marker to whatever was read, and the check at the end reduces
     * a marked or server-error body to the marker alone.
     */
    static String sendHttpGet(String site, String query)
    {
        HttpConnection hcon = null;
        DataInputStream dis = null;
        StringBuffer responseMessage = new StringBuffer();
        
        try
        {
                int ch;
                hcon = (HttpConnection)Connector.open(site + query); //create an HttpConnection
                hcon.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                hcon.setRequestProperty("Content-Language", "");
                hcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                dis = new DataInputStream(hcon.openInputStream()); // get input
                while ((ch = dis.read() ) != -1)
                {
                        responseMessage.append( (char)ch );
                }
        }
        catch (Exception e)
        {
             responseMessage.append("Server Not Responding");
            
        }
        finally
        {
            try
            {
                // Closes the connection, then the stream; an IOException during closing is
                // ignored.
                if ( hcon != null )
                {    hcon.close();
                }
                if ( dis != null ){

dis.close();
                }
            }
            catch(IOException ioe)
            {}
        }//close finally
        // A partial body followed by the marker, or a page containing 500 Internal Server Error,
        // is reduced to the plain marker text.
        if(responseMessage.toString().indexOf("Server Not Responding")!=-1 || responseMessage.toString().indexOf("500 Internal Server Error")!=-1){
            responseMessage=new StringBuffer();
            responseMessage.append("Server Not Responding");
        }
        return responseMessage.toString();

    }
    
     /**
      * XORs each char with 0x11; doing it twice gives back the input.
      */
     public static String xorString(String text){
        char[] chars = text.toCharArray();
        for(int i=0; i<chars.length; i++){
            chars[i] ^= 0x11;
        }
        return new String(chars);
    }
    
    
      /**
       * Encodes the UTF-8 bytes: ASCII letters and digits pass through, and every other byte
       * becomes % plus two lowercase hex digits. For example, a b becomes a%20b, and a newline
       * byte, value 10, takes the padded branch and becomes %0a. Null is returned as null.
       */
      public static String urlEncode(String s) {
        if (s == null)
            return s;
        byte[] utf8;
        try {
            utf8 = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            utf8 = s.getBytes();
        }
        StringBuffer sb = new StringBuffer(100);
        for (int i = 0; i < utf8.length; i++) {
            int c = utf8[i] & 0xff;

            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')) {
                sb.append((char) c);
            } else if (c > 15) {
                sb.append("%" + Integer.toHexString(c));
            } else {
                sb.append("%0" + Integer.toHexString(c));
            }
        }

        return sb.toString();
    }

}
