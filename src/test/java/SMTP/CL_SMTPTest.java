/*
 * Checks CL_SMTP.send against local mail servers. Before each test GreenMail starts plain SMTP and
 * SMTPS listeners on the ServerSetupTest ports, with one account, bob, whose password is secret,
 * and it stops them after the test. The send helper fixes the recipient, subject, body, login name
 * and host, so each test varies only the sender, password, protocol word, port and STARTTLS flag.
 * The STARTTLS test runs its own SubEtha server instead.
 */
package SMTP;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

class CL_SMTPTest
{
    /**
     * Ports are kept as strings because CL_SMTP.send takes every argument but the last as text.
     */
    private static final String SMTP_PORT = String.valueOf(ServerSetupTest.SMTP.getPort());
    private static final String SSL_PORT = String.valueOf(ServerSetupTest.SMTPS.getPort());

    private GreenMail greenMail;

    @BeforeEach
    void startServer()
    {
        greenMail = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.SMTPS });
        // The helper logs in as bob with the password each test passes, so only secret should
        // succeed; the sender alice has no account.
        greenMail.setUser("bob@localhost", "bob", "secret");
        greenMail.start();
    }

    @AfterEach
    void stopServer()
    {
        greenMail.stop();
    }

    private static boolean send(String _sFrom, String _sPassword, String _sSMTP, String _sPort, boolean _isStartTls)
    {
        // The accented subject and body check that non-ASCII text arrives intact, and the first
        // test expects a UTF-8 plain-text content type.
        return CL_SMTP.send(_sFrom, "bob@localhost", "Sujet é", "Corps é", "bob", _sPassword, _sSMTP,
                "localhost", _sPort, _isStartTls);
    }

    @Test
    void sendsOverPlainSmtpWithLogin() throws Exception
    {
        assertTrue(send("alice@localhost", "secret", "SMTP", SMTP_PORT, false));

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("alice@localhost", received[0].getFrom()[0].toString());
        assertEquals("bob@localhost", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Sujet é", received[0].getSubject());
        assertEquals("Corps é", received[0].getContent());
        assertEquals("text/plain; charset=UTF-8", received[0].getContentType());
    }

    @Test
    void sendsOverSmtpWithTlsFlag() throws Exception
    {
        // A plain server that offers STARTTLS and takes neither login nor mail before it.
        List<String> senders = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which getPortAllocated reads back. Because
        // requireTLS and requireAuth make the server refuse login and mail before STARTTLS, a true
        // result shows that the flag led to STARTTLS and then login.
        SMTPServer server = SMTPServer.port(0).hostName("localhost").requireTLS().requireAuth()
                .startTlsSocketFactory(SSLContext.getDefault())
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, password, context) ->
                {
                    if (!"secret".equals(password))
                        throw new LoginFailedException();
                }))
                .messageHandler((context, from, to, data) -> senders.add(from)).build();
        server.start();
        try
        {
            // The protocol word stays SMTP, so only the true flag differs from the plain test.
            assertTrue(send("alice@localhost", "secret", "SMTP", String.valueOf(server.getPortAllocated()), true));
            assertEquals(List.of("alice@localhost"), senders);
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    void sendsOverSmtps()
    {
        assertTrue(send("alice@localhost", "secret", "SMTPS", SSL_PORT, false));
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    void refusalsReturnFalseAndDeliverNothing() throws Exception
    {
        String closedPort;
        // Binding to port 0 and then closing the socket yields a port number that most likely has
        // no listener.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = String.valueOf(socket.getLocalPort());
        }
        // assertAll runs all four cases even when one fails, and each case names its refusal.
        assertAll(
                () -> assertFalse(send("alice@localhost", "wrong", "SMTP", SMTP_PORT, false), "wrong password"),
                () -> assertFalse(send("alice@@localhost", "secret", "SMTP", SMTP_PORT, false), "malformed from"),
                () -> assertFalse(send("alice@localhost", "secret", "smtp", SMTP_PORT, false), "unknown protocol"),
                () -> assertFalse(send("alice@localhost", "secret", "SMTP", closedPort, false), "nothing listens"));
        // No refused send, the wrong password included, may put a message in the GreenMail inbox.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
