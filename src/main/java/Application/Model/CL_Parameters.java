package Application.Model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CL_Parameters
{
    // Paramètres de l'application, lus une seule fois dans le dossier de travail.
    private static final String FILE_NAME = "parameters.properties";

    private static final Properties PARAMETERS = load();

    private static Properties load()
    {
        Properties properties;
        properties = new Properties();
        try (InputStream input = new FileInputStream(FILE_NAME))
        {
            properties.load(input);
        }
        catch (IOException ignored)
        {
            // A missing or unreadable file leaves every parameter unset.
        }
        return properties;
    }

    /**
     * Returns the value of the parameter _sName, or null when it is unset.
     */
    public static String get(String _sName)
    {
        return PARAMETERS.getProperty(_sName);
    }
}
