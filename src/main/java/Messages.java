import java.util.Locale;
import java.util.ResourceBundle;

public class Messages
{
	private static ResourceBundle m_Bundle = null; // null keeps the English defaults

	// langId is the page's Windows language id: 3082 is Spanish, the others keep English.
	public static String SetLanguage(int langId)
	{
		Locale locale = (langId == 3082) ? new Locale("es", "ES") : Locale.US; //$NON-NLS-1$ //$NON-NLS-2$
		m_Bundle = (langId == 3082) ? ResourceBundle.getBundle("messages", locale) : null; //$NON-NLS-1$
		return locale.toString();
	}

	public static String getString(String key, String defaultText)
	{
		try
		{
			return m_Bundle.getString(key);
		}
		catch(Exception ex)
		{
			return defaultText;
		}
	}
}
