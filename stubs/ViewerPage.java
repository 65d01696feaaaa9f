/*
 * Stand-in for the web page and the browser that embed the VideoViewer applet: the start of the
 * viewer. Its arguments name=value are the applet tag's <param>s. It shows the applet in a
 * window and calls init() and start(), and stop() and destroy() when the window closes. Each
 * line on standard input calls one public applet method, as the page's script would
 * ("SetVMDWinN 1 10 10 104 50"; a last String argument takes the rest of the line), and prints
 * what it returns.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ViewerPage implements AppletStub, AppletContext
{
	final VideoViewer m_Applet = new VideoViewer();
	private final Frame m_Frame = new Frame("VideoViewer"); //$NON-NLS-1$
	private final Map<String, String> m_Params = new HashMap<String, String>();

	public ViewerPage(String... params)
	{
		for (String param : params)
		{
			String[] nameValue = param.split("=", 2); //$NON-NLS-1$
			m_Params.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : ""); //$NON-NLS-1$
		}
	}

	public static void main(String[] args) throws Exception
	{
		ViewerPage page = new ViewerPage(args);
		page.Open();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			try
			{
				if (line.trim().length() > 0)
					System.out.println(page.Call(line.trim()));
			}
			catch(Exception ex)
			{
				System.out.println(ex.toString());
			}
		}
	}

	public void Open()
	{
		m_Applet.setStub(this);
		m_Frame.add(m_Applet);
		m_Frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				Close();
				System.exit(0);
			}
		});
		m_Frame.pack();
		// The applet needs a shown window: getFont() is null before.
		m_Frame.setVisible(true);
		m_Applet.init();
		m_Applet.start();
	}

	public void Close()
	{
		m_Applet.stop();
		m_Applet.destroy();
		m_Frame.dispose();
	}

	public Object Call(String line) throws Exception
	{
		String[] words = line.split(" ", 2); //$NON-NLS-1$
		String rest = (words.length > 1) ? words[1] : ""; //$NON-NLS-1$
		for (Method method : VideoViewer.class.getMethods())
		{
			Class<?>[] types = method.getParameterTypes();
			String[] args = (types.length == 0) ? new String[0] : rest.split(" ", types.length); //$NON-NLS-1$
			if (method.getName().equals(words[0]) && args.length == types.length)
			{
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					values[i] = (types[i] == int.class) ? Integer.valueOf(args[i]) : (types[i] == boolean.class) ? Boolean.valueOf(args[i]) : args[i];
				return method.invoke(m_Applet, values);
			}
		}
		return "No applet method " + line; //$NON-NLS-1$
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return getCodeBase();
	}

	public URL getCodeBase()
	{
		try
		{
			return new File(".").toURI().toURL(); //$NON-NLS-1$
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	public String getParameter(String name)
	{
		return m_Params.get(name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
		m_Applet.setPreferredSize(new Dimension(width, height));
		m_Frame.pack();
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return null;
	}

	public Applet getApplet(String name)
	{
		return m_Applet;
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(Collections.<Applet>singletonList(m_Applet));
	}

	public void showDocument(URL url)
	{
		showDocument(url, "_self"); //$NON-NLS-1$
	}

	public void showDocument(URL url, String target)
	{
		System.out.println("page: showDocument(" + url + ", " + target + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public void showStatus(String status)
	{
		System.out.println("page: status " + status); //$NON-NLS-1$
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return Collections.emptyIterator();
	}
}
