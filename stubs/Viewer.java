// Stand-in for the applet viewer, which no longer comes with the JDK: the host that creates the
// Client applet, hands it its parameters and code base, and calls init(), start(), stop() and
// destroy(). It is not part of the program. Run it after the build, e.g.
//   java -cp target/classes stubs/Viewer.java Host=localhost Port=7777 Screen=240x320x16x1

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("removal")
public class Viewer implements AppletStub
{
	private Map<String, String> m_Params = new HashMap<String, String>();
	// The code base is where the classes were loaded from, as a page's code base would be.
	private URL m_CodeBase = Client.class.getProtectionDomain().getCodeSource().getLocation();

	public static void main(String[] args)
	{
		Viewer viewer = new Viewer();
		// Applet parameters come as Name=value arguments.
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			viewer.m_Params.put(arg.substring(0, eq), arg.substring(eq + 1));
		}

		final Client client = new Client();
		client.setStub(viewer);
		client.init();

		final Frame frame = new Frame("Client");
		frame.add(client);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				client.stop();
				client.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		client.start();
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return m_CodeBase;
	}

	public URL getCodeBase()
	{
		return m_CodeBase;
	}

	public String getParameter(String name)
	{
		return m_Params.get(name);
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}
}
