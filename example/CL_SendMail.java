import SMTP.CL_SMTP;

// Example: sends one mail with CL_SMTP.send, whose ten arguments it takes in their order
// (the last one true or false), and prints the boolean it returns.
public class CL_SendMail
{
    public static void main(String[] _sArgs)
    {
        boolean isSent;
        isSent = CL_SMTP.send(_sArgs[0], _sArgs[1], _sArgs[2], _sArgs[3], _sArgs[4],
                _sArgs[5], _sArgs[6], _sArgs[7], _sArgs[8], Boolean.parseBoolean(_sArgs[9]));
        System.out.println(isSent);
    }
}
