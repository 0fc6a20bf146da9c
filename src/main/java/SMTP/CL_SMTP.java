/*
 * Sends a single plain-text UTF-8 email with JavaMail and reports whether delivery was confirmed.
 * The protocol string picks an SMTP configuration (with optional STARTTLS) or an SMTPS one, and an
 * account and password authenticate the connection. A transport listener records the delivery
 * event, and a latch carries that result back to the calling thread, which waits at most the
 * timeout. Errors open a dialog only when the DEBUG parameter is true. The transport is closed on
 * every exit path once it is connected.
 */
package SMTP;

import Application.Model.CL_Parameters;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JOptionPane;

public class CL_SMTP
{
    // Timeout maximum (en secondes) pour recevoir une confirmation d'envoi.
    private static final long WAIT_TIMEOUT_SECONDS = 30;

    /**
     * Returns true only when a "delivered" event arrives in time; any unknown protocol, exception,
     * timeout, interruption or other event gives false.
     */
    public static boolean send(
            String _sFrom, 
            String _sTo, 
            String _sSubject, 
            String _sMessage,
            String _sAccount,
            String _sPassword, 
            String _sSMTP,
            String _sServer,
            String _sPort,
            boolean _isStartTls)
    {
        // Declared outside the try so the finally block can close it; it stays null if setup fails
        // before getTransport.
        Transport transport = null;
        try
        {

            Properties properties;
            
            properties = new Properties();

            // The match is exact and case-sensitive, so "smtp" or null falls through to the
            // unknown-protocol branch.
            if ("SMTP".equals(_sSMTP))
            {
                properties.setProperty("mail.transport.protocol", "smtp");
                properties.setProperty("mail.smtp.host", _sServer);
                properties.setProperty("mail.smtp.port", _sPort);
                if (_isStartTls)
                {
                    properties.put("mail.smtp.starttls.enable", "true");
                    properties.put("mail.smtp.ssl.socketFactory.port", _sPort);
                    properties.put("mail.smtp.ssl.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    properties.put("mail.smtp.socketFactory.fallback", "false");
                }
                properties.setProperty("mail.mime.charset", "UTF-8");
                properties.setProperty("mail.smtp.auth", "true");
            }
            else if ("SMTPS".equals(_sSMTP))
            {
                properties.setProperty("mail.transport.protocol", "smtps");
                properties.setProperty("mail.smtps.host", _sServer);
                properties.setProperty("mail.smtps.port", _sPort);
                properties.setProperty("mail.mime.charset", "UTF-8");
                properties.setProperty("mail.smtps.auth", "true");
                properties.put("mail.smtps.ssl.checkserveridentity", "true");
            }
            else
            {
                // Boolean.parseBoolean yields true only for "true" in any letter case; null or any
                // other value keeps the dialog hidden.
                if (Boolean.parseBoolean(CL_Parameters.get("DEBUG")))
                    JOptionPane.showMessageDialog(
                            null,
                            "Protocole SMTP inconnu : " + _sSMTP);
                return false;
            }

            // The local class captures the parameters, and the Session asks it for credentials
            // when the server requires authentication.
            class MessageAuthenticator extends Authenticator
            {
                @Override
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return new PasswordAuthentication(_sAccount, _sPassword);
                }
            }
            Authenticator authenticator;
            authenticator = new MessageAuthenticator();

            Session mailSession;
            // getInstance builds a new Session on each call, so the properties of one call never
            // leak into the next.
            mailSession = Session.getInstance(properties, authenticator);

            // With no argument, the transport follows mail.transport.protocol, so the branch above
            // decides between smtp and smtps.
            transport = mailSession.getTransport();

            MimeMessage mimeMessage;
            mimeMessage = new MimeMessage(mailSession);
            mimeMessage.setFrom(new InternetAddress(_sFrom));
            // A malformed address throws AddressException, a MessagingException, which ends in the
            // catch and returns false.
            mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(_sTo));
            mimeMessage.setSubject(_sSubject, "UTF-8");
            mimeMessage.setContent(_sMessage, "text/plain; charset=UTF-8");
            mimeMessage.setSentDate(new Date());

            // Résultat de l'envoi, modifié de manière asynchrone par le TransportListener.
            // -1 = en attente, 0 = livré, 1 = non livré, 2 = partiellement livré.
            final int[] result = { -1 };
            // A count of one lets the first event release the wait.
            final CountDownLatch latch = new CountDownLatch(1);
            // The listener must be registered before sendMessage, or an early event could be
            // missed.
            transport.addTransportListener(new TransportListener()
            {
                @Override
                public void messageDelivered(TransportEvent e)
                {
                    result[0] = 0;
                    latch.countDown();
                }

                @Override
                public void messageNotDelivered(TransportEvent e)
                {
                    result[0] = 1;
                    latch.countDown();
                }

                @Override
                public void messagePartiallyDelivered(TransportEvent e)
                {
                    result[0] = 2;
                    latch.countDown();
                }
            });

            transport.connect();
            // The recipients are read back from the message, so only the single To address is sent
            // to.
            transport.sendMessage(mimeMessage, mimeMessage.getRecipients(Message.RecipientType.TO));

            // Le succès n'est alors confirmé que si la livraison a effectivement été
            // notifiée dans le délai imparti.
            boolean receivedEvent = latch.await(WAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // If no event comes within 30 seconds, await returns false, so the method returns
            // false even though sendMessage did not throw.
            if (!receivedEvent && Boolean.parseBoolean(CL_Parameters.get("DEBUG")))
                JOptionPane.showMessageDialog(null, "Timeout : aucune confirmation d'envoi reçue.");

            // A partial delivery sets 2 and a failed one sets 1, so both return false.
            return receivedEvent && result[0] == 0;
        }
        catch (MessagingException me_Exception)
        {
            if (Boolean.parseBoolean(CL_Parameters.get("DEBUG")))
                JOptionPane.showMessageDialog(null, me_Exception.getMessage());
            return false;
        }
        catch (InterruptedException ie_Exception)
        {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
        finally
        {
            try
            {
                // Errors from close are ignored so they cannot replace the value already being
                // returned.
                if (transport != null && transport.isConnected())
                    transport.close();
            }
            catch (MessagingException ignored)
            {
            }
        }
    }
}
