/*
 * Routes the client through the peer as an HTTP proxy to a device host that can't be resolved, so
 * the peer sees the tunnel request. After a 200 reply the same socket carries the protocol; a
 * refusal or an unknown proxy type shows up as the canvas status.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Through an HTTP proxy the canvas opens a CONNECT tunnel, then speaks the protocol. */
public class ProxyTest extends PeerTest {

  private Device connect(String type) throws Exception {
    m_Client = TestHost.start("Host=device.invalid", "Port=7777", "Screen=1x1x16x1",
                              "ProxyType=" + type, "ProxyHost=127.0.0.1",
                              "ProxyPort=" + m_Peer.port());
    return TestHost.device(m_Client);
  }

  @Test
  public void tunnelCarriesTheProtocol() throws Exception {
    Device d = connect("HTTP");
    m_Peer.accept();
    assertEquals("CONNECT device.invalid:7777 HTTP/1.0", m_Peer.readLine());
    assertEquals("", m_Peer.readLine());
    m_Peer.send("HTTP/1.0 200 Connection established\r\nProxy-agent: test\r\n\r\n");
    m_Peer.expect(0x01, 16);
    // A 1x1 frame at depth 16 has a stride of 2, so one repeat run of two units of 0xf800, red in
    // RGB 5-6-5, fills it.
    m_Peer.send(0x02, 16, 1, 0, 1, 0, 0x81, 0x00, 0xf8);
    TestHost.await("red", () -> TestHost.rgb(d, 0, 0) == 0xff0000);
  }

  @Test
  public void refusalAndUnknownTypeShowTheirStatus() throws Exception {
    Device d = connect("HTTP");
    m_Peer.accept();
    m_Peer.send("HTTP/1.0 403 Forbidden\r\n\r\n");
    TestHost.await("the refusal", () -> "HTTP/1.0 403 Forbidden".equals(TestHost.status(d)));
    TestHost.stop(m_Client);

    Device unknown = connect("SOCKS");
    TestHost.await("the type", () -> "Unknown Proxy Type: SOCKS".equals(TestHost.status(unknown)));
  }

}
