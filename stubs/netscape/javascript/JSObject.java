/*
 * Stand-in for the Java Plug-in's LiveConnect JSObject: the window of the web page that embeds
 * the applet. It holds only the members VideoViewer calls, and prints each call into the page.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.List;

public class JSObject
{
	public static JSObject getWindow(Applet applet)
	{
		return new JSObject();
	}

	public Object call(String methodName, Object... args)
	{
		List<String> values = new ArrayList<String>();
		if (args != null)
		{
			for (Object arg : args)
				values.add(String.valueOf(arg));
		}
		System.out.println("page: " + methodName + "(" + String.join(", ", values) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return null;
	}

	public Object eval(String script)
	{
		System.out.println("page: " + script); //$NON-NLS-1$
		return null;
	}
}
