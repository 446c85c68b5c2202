import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: plays the device (or the HTTP proxy) on 127.0.0.1 and writes and reads the
 * protocol's bytes itself. Every read gives up after five seconds.
 */
class Peer implements Closeable {

  private ServerSocket m_Server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
  private Socket       m_Socket = null;
  private InputStream  m_In     = null;
  private OutputStream m_Out    = null;

  Peer() throws IOException {
    m_Server.setSoTimeout(5000);
  }

  int port() {
    return m_Server.getLocalPort();
  }

  /** Takes the client's next connection in place of the last one. */
  void accept() throws IOException {
    if (m_Socket != null) {
      m_Socket.close();
    }
    m_Socket = m_Server.accept();
    m_Socket.setSoTimeout(5000);
    m_In  = m_Socket.getInputStream();
    m_Out = m_Socket.getOutputStream();
  }

  void send(int... bytes) throws IOException {
    byte[] data = new byte[bytes.length];
    for (int i = 0; i < bytes.length; ++i) {
      data[i] = (byte) bytes[i];
    }
    m_Out.write(data);
  }

  void send(String text) throws IOException {
    m_Out.write(text.getBytes("ISO-8859-1"));
  }

  void expect(int... bytes) throws IOException {
    for (int b : bytes) {
      assertEquals(b, m_In.read());
    }
  }

  void expectClosed() throws IOException {
    assertEquals(-1, m_In.read());
  }

  String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int b = m_In.read(); (b >= 0) && (b != '\n'); b = m_In.read()) {
      line.write(b);
    }
    return line.toString("ISO-8859-1").replace("\r", "");
  }

  /** Closes the connection, as a device that goes away does. */
  void drop() throws IOException {
    m_Socket.close();
  }

  public void close() throws IOException {
    if (m_Socket != null) {
      m_Socket.close();
    }
    m_Server.close();
  }

}
