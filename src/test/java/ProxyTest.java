import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J5: through an HTTP proxy the canvas opens a CONNECT tunnel, then speaks the protocol. */
public class ProxyTest {

  private Peer   m_Proxy  = null;
  private Client m_Client = null;

  @Before
  public void openProxy() throws Exception {
    m_Proxy = new Peer();
  }

  @After
  public void close() throws Exception {
    m_Proxy.close();
    TestHost.stop(m_Client);
  }

  private Device connect(String type) throws Exception {
    m_Client = TestHost.start("Host=device.invalid", "Port=7777", "Screen=1x1x16x1",
                              "ProxyType=" + type, "ProxyHost=127.0.0.1",
                              "ProxyPort=" + m_Proxy.port());
    return TestHost.device(m_Client);
  }

  @Test
  public void tunnelCarriesTheProtocol() throws Exception {
    Device d = connect("HTTP");
    m_Proxy.accept();
    assertEquals("CONNECT device.invalid:7777 HTTP/1.0", m_Proxy.readLine());
    assertEquals("", m_Proxy.readLine());
    m_Proxy.send("HTTP/1.0 200 Connection established\r\nProxy-agent: test\r\n\r\n");
    m_Proxy.expect(0x01, 16);
    m_Proxy.send(0x02, 16, 1, 0, 1, 0, 0x81, 0x00, 0xf8);
    TestHost.await("red", () -> TestHost.rgb(d, 0, 0) == 0xff0000);
  }

  @Test
  public void refusalAndUnknownTypeShowTheirStatus() throws Exception {
    Device d = connect("HTTP");
    m_Proxy.accept();
    m_Proxy.send("HTTP/1.0 403 Forbidden\r\n\r\n");
    TestHost.await("the refusal", () -> "HTTP/1.0 403 Forbidden".equals(TestHost.status(d)));
    TestHost.stop(m_Client);

    Device unknown = connect("SOCKS");
    TestHost.await("the type", () -> "Unknown Proxy Type: SOCKS".equals(TestHost.status(unknown)));
  }

}
