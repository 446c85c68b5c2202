/*
 * Starts a client with a 10x5 screen at depth 16 and scale 2, lets the peer take the handshake,
 * then dispatches AWT key and mouse events straight to the canvas and reads the commands that come
 * out. Keys go as a command byte and one code byte; stylus commands carry x and y as two-byte
 * little-endian values in frame pixels.
 */
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.Before;
import org.junit.Test;

/** Keys and stylus input go out as the protocol's commands. */
public class InputTest extends PeerTest {

  private Device m_Device = null;

  @Before
  public void connect() throws Exception {
    // Screen is width x height x depth x scale, so the canvas asks for depth 16 in its handshake.
    m_Client = TestHost.start("Port=" + m_Peer.port(), "Screen=10x5x16x2");
    m_Device = TestHost.device(m_Client);
    m_Peer.accept();
    m_Peer.expect(0x01, 16);
  }

  private void key(int id, int code, char c) {
    m_Device.dispatchEvent(new KeyEvent(m_Device, id, 0, 0, code, c));
  }

  private void mouse(int id, int mask, int x, int y) {
    m_Device.dispatchEvent(new MouseEvent(m_Device, id, 0, mask, x, y, 1, false));
  }

  @Test
  public void keysGoOutWithTheirRemoteCodes() throws Exception {
    // Keys reach the canvas that has the focus, which it takes once connected.
    m_Client.getParent().setVisible(true);
    TestHost.await("the focus", () -> m_Device.isFocusOwner());
    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A, 'a');
    key(KeyEvent.KEY_RELEASED, KeyEvent.VK_A, 'a');
    m_Peer.expect(0x02, 65, 0x03, 65);
    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED);
    key(KeyEvent.KEY_RELEASED, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED);
    m_Peer.expect(0x02, 112, 0x03, 112);
    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_MINUS, '-');
    // The minus key goes out as 0xbd, not as its Java key code 45.
    m_Peer.expect(0x02, 0xbd);
    // No code and a typed character: nothing goes out before the next key.
    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_META, KeyEvent.CHAR_UNDEFINED);
    key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '-');
    // Only this press comes out, so the meta press and the typed character sent no bytes.
    key(KeyEvent.KEY_PRESSED, KeyEvent.VK_B, 'b');
    m_Peer.expect(0x02, 66);
  }

  @Test
  public void buttonsAndDragsGoOutScaledAndKeptInTheFrame() throws Exception {
    // A 10x5 frame at scale 2, all white.
    m_Peer.send(0x02, 16, 10, 0, 5, 0, 0xb1, 0xff, 0xff);
    TestHost.await("the frame", () -> TestHost.rgb(m_Device, 19, 9) == 0xffffff);

    mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 7, 5);
    mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_MASK, 20, -3);
    mouse(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK, 19, 99);
    // Each coordinate is halved by the scale and clamped into 0..9 and 0..4: 7,5 gives 3,2; the
    // drag's 20,-3 gives 9,0; the release's 19,99 gives 9,4.
    m_Peer.expect(0x05, 3, 0, 2, 0, 0x04, 9, 0, 0, 0, 0x06, 9, 0, 4, 0);
    mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_MASK, 4, 6);
    mouse(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON3_MASK, 4, 6);
    m_Peer.expect(0x07, 2, 0, 3, 0, 0x08, 2, 0, 3, 0);
    mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON2_MASK, 4, 6);
    mouse(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON2_MASK, 4, 6);
    m_Peer.expect(0x09, 2, 0, 3, 0, 0x0a, 2, 0, 3, 0);
    // A plain move sends nothing before the next press.
    mouse(MouseEvent.MOUSE_MOVED, 0, 8, 8);
    mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 0, 0);
    m_Peer.expect(0x05, 0, 0, 0, 0);
  }

}
