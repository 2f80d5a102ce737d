/*
 * Builds and sends one email through JavaMail. setSMTPHost creates the session, and setHeaders and
 * setMessage store the sender, recipients, subject, body and an optional attachment path in
 * fields. send assembles a MimeMessage from whatever those fields hold at that moment and hands it
 * to Transport. The fields stay set after sending, so a second send repeats the last message
 * unless they are changed.
 */
package almevan.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SMTP
{
  Session session;
  String DEFAULTHOST = "";
  String from, to, subject, msgText, attachment;

  /**
   * attachment is left as it was, so an attachment set by an earlier call is still sent.
   */
  public void setMessage(String mesg)
  {
    this.msgText = mesg;
  }

  public void setMessage(String mesg, String attachment)
  {
    this.msgText = mesg;
    this.attachment = attachment;
  }

  /**
   * Each call builds a new Session holding only the host property and replaces the previous one.
   */
  public void setSMTPHost(String h)
  {
    Properties props = new Properties();
    props.put("mail.smtp.host", h);
    this.session = Session.getInstance(props, null);
  }

  public void setHeaders(String from, String to, String subject)
  {
    this.from = from;
    this.to = to;
    this.subject = subject;
  }

  public String send() throws Exception
  {
      Message msg = new MimeMessage(session);
      msg.setFrom(new InternetAddress(from));

      // to is split on commas. A token that InternetAddress rejects is dropped without notice, so
      // if no token parses, the recipient array is empty.
      StringTokenizer st = new StringTokenizer(to, ",");
      ArrayList address_list = new ArrayList();
      while(st.hasMoreElements())
      {
       try
       {
        address_list.add( new InternetAddress(st.nextToken()));
       }
       catch(Exception e) {}
      }

      InternetAddress[] address = new InternetAddress[address_list.size()];
      address_list.toArray(address);
      msg.setRecipients(Message.RecipientType.TO, address);
      msg.setSubject(subject);

      // Without an attachment the body is plain text. With one, a multipart holds the text first
      // and then the file, labelled with the file's own name.
      if(attachment == null)
        msg.setText(msgText);
      else
      {
        MimeBodyPart mbp1 = new MimeBodyPart();
        mbp1.setText(msgText);
        MimeBodyPart mbp2 = new MimeBodyPart();
        FileDataSource fds = new FileDataSource(attachment);
        mbp2.setDataHandler(new DataHandler(fds));
        mbp2.setFileName(fds.getName());
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp1);
        mp.addBodyPart(mbp2);
        msg.setContent(mp);
      }

      msg.setSentDate(new Date());
      Transport.send(msg);

    // Reached only when Transport.send returns; any failure while building or sending propagates
    // as an exception.
    return "SUCCESS";
  }

  public static void main(String[] args)
  {
    try
    {
      SMTP mail = new SMTP();
      mail.setHeaders("user@mail.example", "user@mail.example", "JSync Test");
      mail.setMessage("Test message");
      mail.send();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
