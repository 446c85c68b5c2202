/*
 * Reads host, port, screen size and optional proxy settings from applet parameters, builds a
 * Device component from the size, and passes the connection settings to its connect method. start
 * connects and stop disconnects; any mouse click opens a popup whose Connect and Disconnect items
 * call the same methods. paint frames the device, and doLayout repaints so the frame follows
 * layout changes.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

public class Client extends Applet implements ActionListener
{
	private String m_Host = null;
	private int m_Port = 0;

	private PopupMenu m_Menu = null;
	private Device m_Device = null;

	private String m_ProxyType = null;
	private String m_ProxyHost = null;
	private int m_ProxyPort = 0;

	public void init()
	{
		setLayout(new FlowLayout(FlowLayout.CENTER, 4, 4));

		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		setBackground(Color.white);

		// Scales 8 points to pixels: at 96 dpi, 8 * 96 / 72 = 10.67, rounded to 11.
		setFont(new Font("Dialog", Font.PLAIN, (int) Math.round(8 * getToolkit().getScreenResolution() / 72.0)));

		m_Host = getParam("Host", getCodeBase().getHost());
		m_Port = getParam("Port", 7777);

		m_Menu = new PopupMenu();
		m_Menu.addActionListener(this);
		m_Menu.add("Connect");
		m_Menu.add("Disconnect");
		add(m_Menu);

		int[] dims = new int[]{ 240, 320, 16, 1 };
		// Tokens split on x or X fill the defaults from the front, so "320x480" gives 320, 480,
		// 16, 1; a non-numeric token keeps that slot's default.
		StringTokenizer tk = new StringTokenizer(getParam("Screen", ""), "xX");

		for (int pos = 0; pos < dims.length && tk.hasMoreTokens(); ++pos)
		{
			try { dims[pos] = Integer.parseInt(tk.nextToken()); }
			catch (NumberFormatException ignore) { }
		}

		m_Device = new Device(dims[0], dims[1], dims[2], dims[3]);
		add(m_Device);

		m_ProxyType = getParam("ProxyType", null);
		// Proxy host and port stay null and 0 unless ProxyType is given; the proxy port defaults
		// to the server port.
		if (m_ProxyType != null)
		{
			m_ProxyHost = getParam("ProxyHost", getCodeBase().getHost());
			m_ProxyPort = getParam("ProxyPort", m_Port);
		}
	}

	public void start()
	{
		connect();
	}

	public void stop()
	{
		disconnect();
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		Rectangle rect = m_Device.getBounds();
		// Drawn one pixel outside the device bounds on every side.
		g.drawRect(rect.x - 1, rect.y - 1, rect.width + 1, rect.height + 1);
	}

	public void doLayout()
	{
		super.doLayout();
		repaint();
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();

		if (cmd.equals("Connect"))
		{
			connect();
		}
		else if (cmd.equals("Disconnect"))
		{
			disconnect();
		}
	}

	protected void processMouseEvent(MouseEvent e)
	{
		super.processMouseEvent(e);
		if (e.getID() == MouseEvent.MOUSE_CLICKED)
		{
			m_Menu.show(this, e.getX(), e.getY());
		}
	}

	private void connect()
	{
		m_Device.connect(m_Host, m_Port, m_ProxyType, m_ProxyHost, m_ProxyPort);
	}

	private void disconnect()
	{
		m_Device.disconnect();
	}

	private String getParam(String key, String def)
	{
		String sValue = getParameter(key);
		// An empty value counts as missing.
		if (sValue == null || sValue.length() == 0) sValue = def;
		return sValue;
	}

	private int getParam(String key, int def)
	{
		int iValue = def;
		String sValue = getParameter(key);
		if (sValue != null)
		{
			// An unparsable or empty value leaves def.
			try { iValue = Integer.parseInt(sValue); }
			catch (NumberFormatException ignore) { }
		}
		return iValue;
	}
}
