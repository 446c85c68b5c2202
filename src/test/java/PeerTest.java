import org.junit.After;
import org.junit.Before;

/** Test helper: each test plays the device (or the proxy) with a new Peer and stops its Client. */
public abstract class PeerTest {

  protected Peer   m_Peer   = null;
  protected Client m_Client = null;

  @Before
  public void openPeer() throws Exception {
    m_Peer = new Peer();
  }

  // The peer goes first, so that a connection the client is still opening fails at once.
  @After
  public void close() throws Exception {
    m_Peer.close();
    TestHost.stop(m_Client);
  }

}
