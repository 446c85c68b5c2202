import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** A failed or broken connection shows its reason and clears the screen. */
public class StatusTest extends PeerTest {

  @Test
  public void refusedConnection() throws Exception {
    Peer gone = new Peer();
    gone.close();
    m_Client = TestHost.start("Port=" + gone.port());
    Device d = TestHost.device(m_Client);
    TestHost.await("refusal", () -> "Connection refused".equals(TestHost.status(d)));
  }

  @Test
  public void unreadableMessagesAndClosing() throws Exception {
    m_Client = TestHost.start("Port=" + m_Peer.port(), "Screen=2x1x16x1");
    fails("Unknown Command: 7", 0x07);
    fails("Unsupported color depth: 3", 0x02, 3);
    fails("Unsupported screen size: 0x1", 0x02, 16, 0, 0, 1, 0);
    // A repeat run of 3 in a 2x1 frame; the canvas stops reading at its code byte.
    fails("Read Buffer Overflow", 0x02, 16, 2, 0, 1, 0, 0x82);
    fails("java.io.EOFException");
  }

  // Shows a red screen, sends the bytes (none: closes the connection), awaits the status and
  // connects again for the next case.
  private void fails(String status, int... bytes) throws Exception {
    Device d = TestHost.device(m_Client);
    m_Peer.accept();
    m_Peer.expect(0x01, 16);
    m_Peer.send(0x02, 16, 2, 0, 1, 0, 0x81, 0x00, 0xf8);
    TestHost.await("red", () -> TestHost.rgb(d, 1, 0) == 0xff0000);
    if (bytes.length == 0) {
      m_Peer.drop();
    }
    else {
      m_Peer.send(bytes);
    }
    TestHost.await(status, () -> status.equals(TestHost.status(d)));
    assertNotEquals(0xff0000, TestHost.rgb(d, 1, 0));
    m_Client.start();
  }

}
