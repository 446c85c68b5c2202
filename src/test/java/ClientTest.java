import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.event.ActionEvent;

import org.junit.Test;

/** The hosted applet reads its parameters, frames the canvas and connects. */
public class ClientTest extends PeerTest {

  private void menu(String item) throws Exception {
    PopupMenu menu = (PopupMenu) TestHost.field(m_Client, "m_Menu");
    menu.dispatchEvent(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, item));
  }

  @Test
  public void readsParametersFramesTheCanvasAndConnects() throws Exception {
    // A bad width keeps 240; depth 5 is asked as 8; scale 2 doubles the size.
    m_Client = TestHost.start("Port=" + m_Peer.port(), "Screen=badx4x5x2");
    Device d = TestHost.device(m_Client);
    m_Peer.accept();
    m_Peer.expect(0x01, 8);
    assertEquals(new Dimension(480, 8), d.getPreferredSize());

    // On screen: a black frame one pixel outside the canvas, on white.
    m_Client.getParent().setVisible(true);
    Robot robot = new Robot();
    TestHost.await("the frame", () -> {
      Point p = d.getLocationOnScreen();
      return robot.getPixelColor(p.x - 1, p.y + 4).equals(Color.black) &&
             robot.getPixelColor(p.x - 3, p.y + 4).equals(Color.white);
    });
  }

  @Test
  public void menuAndHostOpenAndCloseOneConnection() throws Exception {
    m_Client = TestHost.start("Port=" + m_Peer.port());
    m_Peer.accept();
    m_Peer.expect(0x01, 16);
    menu("Connect");
    m_Peer.expectClosed();
    m_Peer.accept();
    m_Peer.expect(0x01, 16);
    menu("Disconnect");
    m_Peer.expectClosed();
    menu("Connect");
    m_Peer.accept();
    m_Peer.expect(0x01, 16);
    m_Client.stop();
    m_Peer.expectClosed();
  }

  // The host may stop the applet before the connection is open.
  @Test(timeout = 10000)
  public void stopRightAfterStartClosesTheConnection() throws Exception {
    m_Client = TestHost.start("Port=" + m_Peer.port());
    m_Client.stop();
    m_Peer.accept();
    m_Peer.expectClosed();
  }

  @Test
  public void proxyPortDefaultsToPort() throws Exception {
    m_Client = TestHost.start("Port=" + m_Peer.port(), "ProxyType=HTTP", "ProxyHost=127.0.0.1");
    m_Peer.accept();
    assertEquals("CONNECT 127.0.0.1:" + m_Peer.port() + " HTTP/1.0", m_Peer.readLine());
  }

}
