// Stand-in for the remote handheld device, which is not rebuilt here: a plain peer that speaks the
// protocol as Device.java reads and writes it, so the client has a screen to show and somewhere
// to send keys and stylus input. It is not part of the program. Run it as
//   java stubs/DeviceServer.java [port] [WIDTHxHEIGHT]        (defaults 7777 and 240x320)

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DeviceServer {

  //---------------------------------------------------------------------------
  // Member Variables
  //---------------------------------------------------------------------------

  private int          m_Width         = 0;
  private int          m_Height        = 0;
  private int          m_Depth         = 0;
  private int          m_Stride        = 0;
  private int[]        m_Screen        = null;   // pixel values at m_Depth
  private int[]        m_Sent          = null;   // the frame the client holds
  private boolean      m_Button1       = false;

  private InputStream  m_InputStream   = null;
  private OutputStream m_OutputStream  = null;

  //---------------------------------------------------------------------------
  // Main
  //---------------------------------------------------------------------------

  public static void main(String[] args) throws IOException {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : 7777;
    String[] size = ((args.length > 1) ? args[1] : "240x320").split("[xX]");
    ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    System.out.println("Listening on " + server.getLocalSocketAddress());
    while (true) {
      DeviceServer device = new DeviceServer();
      device.m_Width  = Integer.parseInt(size[0]);
      device.m_Height = Integer.parseInt(size[1]);
      try (Socket socket = server.accept()) {
        System.out.println("Connected: " + socket.getRemoteSocketAddress());
        socket.setTcpNoDelay(true);
        device.m_InputStream  = new BufferedInputStream(socket.getInputStream());
        device.m_OutputStream = new BufferedOutputStream(socket.getOutputStream());
        device.serve();
      }
      catch (IOException e) {
        System.out.println("Disconnected: " + e);
      }
    }
  } // END main

  //---------------------------------------------------------------------------
  // Private Methods
  //---------------------------------------------------------------------------

  // Reads the client's commands until it closes the connection.
  private void serve() throws IOException {
    while (true) {
      int cmd = read8();
      switch (cmd) {
      case 0x01:
        m_Depth  = read8();
        m_Stride = ((m_Width * m_Depth + 31) & ~31) / m_Depth;
        m_Screen = new int[m_Stride * m_Height];
        m_Sent   = new int[m_Stride * m_Height];
        System.out.println("Depth " + m_Depth);
        for (int y = 0; y < m_Height; ++y) {
          for (int x = 0; x < m_Width; ++x) {
            m_Screen[y * m_Stride + x] = picture(x, y);
          }
        }
        sendUpdate();
        break;
      case 0x02:
        System.out.println("Key press " + read8());
        break;
      case 0x03:
        System.out.println("Key release " + read8());
        break;
      case 0x04:
        point("Move", read16(), read16());
        break;
      case 0x05: case 0x07: case 0x09:
      case 0x06: case 0x08: case 0x0a:
        int button = (cmd - 3) / 2;
        boolean press = (cmd % 2) == 1;
        if (button == 1) {
          m_Button1 = press;
        }
        point("Button " + button + (press ? " press" : " release"), read16(), read16());
        break;
      default:
        throw new IOException("Unknown Command: " + cmd);
      }
    }
  } // END serve

  // Diagonal bands through the grey levels at depths 2 and 4, and through eight colours (each of
  // red, green and blue off or full) at depths 8 (RGB 3-3-2) and 16 (RGB 5-6-5).
  private int picture(int x, int y) {
    int levels = (m_Depth <= 4) ? (1 << m_Depth) : 8;
    int band   = (x + y) * levels / (m_Width + m_Height);
    if (m_Depth <= 4) {
      return band;
    }
    boolean eight = (m_Depth == 8);
    return (((band & 4) != 0) ? (eight ? 0xe0 : 0xf800) : 0) |
           (((band & 2) != 0) ? (eight ? 0x1c : 0x07e0) : 0) |
           (((band & 1) != 0) ? (eight ? 0x03 : 0x001f) : 0);
  } // END picture

  // Prints a stylus command; while button 1 is down, the point is drawn in the inverse of the
  // picture's colour and sent.
  private void point(String what, int x, int y) throws IOException {
    System.out.println(what + " " + x + " " + y);
    if (m_Button1 && (x < m_Width) && (y < m_Height)) {
      m_Screen[y * m_Stride + x] = ((1 << m_Depth) - 1) ^ picture(x, y);
      sendUpdate();
    }
  } // END point

  // Sends the XOR delta between the screen and the frame the client holds, in units of one byte
  // at depths 2, 4 and 8 (leftmost pixel in the top bits) and two bytes at depth 16.
  private void sendUpdate() throws IOException {
    int perUnit = (m_Depth < 8) ? (8 / m_Depth) : 1;
    int[] units = new int[m_Screen.length / perUnit];
    for (int i = 0; i < m_Screen.length; ++i) {
      units[i / perUnit] = (units[i / perUnit] << m_Depth) | (m_Screen[i] ^ m_Sent[i]);
    }
    System.arraycopy(m_Screen, 0, m_Sent, 0, m_Screen.length);

    write8(0x02);
    write8(m_Depth);
    write16(m_Width);
    write16(m_Height);
    int i = 0;
    while (i < units.length) {
      // A repeat run where two or more units are the same, a literal run up to the next such pair.
      int length = 1;
      while ((i + length < units.length) && (length < 16384) && (units[i + length] == units[i])) {
        ++length;
      }
      if (length > 1) {
        writeRun(0x80, length);
        writeUnit(units[i]);
        i += length;
        continue;
      }
      int start = i;
      do {
        ++i;
      } while ((i < units.length) && (i - start < 16384) &&
               ((i + 1 == units.length) || (units[i] != units[i + 1])));
      writeRun(0x00, i - start);
      for (int k = start; k < i; ++k) {
        writeUnit(units[k]);
      }
    }
    m_OutputStream.flush();
  } // END sendUpdate

  // The code byte holds length - 1 in its low six bits; longer runs set bit 6 and send the upper
  // bits in a second byte.
  private void writeRun(int repeat, int length) throws IOException {
    int code = length - 1;
    if (code < 64) {
      write8(repeat | code);
    }
    else {
      write8(repeat | 0x40 | (code & 0x3f));
      write8(code >> 6);
    }
  } // END writeRun

  private void writeUnit(int unit) throws IOException {
    if (m_Depth == 16) {
      write16(unit);
    }
    else {
      write8(unit);
    }
  } // END writeUnit

  private int read8() throws IOException {
    int result = m_InputStream.read();
    if (result < 0) {
      throw new EOFException("Closed by the client");
    }
    return result;
  } // END read8

  private int read16() throws IOException {
    return read8() | (read8() << 8);
  } // END read16

  private void write8(int value) throws IOException {
    m_OutputStream.write(value);
  } // END write8

  private void write16(int value) throws IOException {
    m_OutputStream.write(value & 0xff);
    m_OutputStream.write((value >>> 8) & 0xff);
  } // END write16

} // END DeviceServer Class
