import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

class Device extends Canvas implements Runnable {

  //---------------------------------------------------------------------------
  // Class Constants
  //---------------------------------------------------------------------------

  //
  // Fixed color palette values.
  //
  private static final byte[] PAL_1BPP =
    { (byte) 0x00, (byte) 0xff };
  /**
   * Evenly spaced grey levels; the same array serves red, green and blue. Example: the 2-bit value
   * 2 maps to 0xaa.
   */
  private static final byte[] PAL_2BPP =
    { (byte) 0x00, (byte) 0x55, (byte) 0xaa, (byte) 0xff };
  private static final byte[] PAL_4BPP =
    { (byte) 0x00, (byte) 0x11, (byte) 0x22, (byte) 0x33,
      (byte) 0x44, (byte) 0x55, (byte) 0x66, (byte) 0x77,
      (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb,
      (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff };

  //
  // Client to server commands.
  //
  private static final int CMD_COLOR_DEPTH      = 0x01;
  private static final int CMD_KEY_PRESS        = 0x02;
  private static final int CMD_KEY_RELEASE      = 0x03;
  private static final int CMD_MOUSE_MOVE       = 0x04;
  private static final int CMD_BUTTON1_PRESS    = 0x05;
  private static final int CMD_BUTTON1_RELEASE  = 0x06;
  private static final int CMD_BUTTON2_PRESS    = 0x07;
  private static final int CMD_BUTTON2_RELEASE  = 0x08;
  private static final int CMD_BUTTON3_PRESS    = 0x09;
  private static final int CMD_BUTTON3_RELEASE  = 0x0a;

  //
  // Server to client commands.
  //
  private static final int CMD_SCREEN_UPDATE    = 0x02;

  //---------------------------------------------------------------------------
  // Member Variables
  //---------------------------------------------------------------------------

  private Object       m_ScreenLock    = new Object();
  /**
   * Guards the streams shared by the reader thread and the AWT event thread.
   */
  private Object       m_StreamLock    = new Object();

  private Dimension    m_ScreenSize    = new Dimension();
  private int          m_ScreenDepth   = 0;
  private int          m_ScreenScale   = 0;

  private String       m_Host          = null;
  private int          m_Port          = 0;

  private Thread       m_Thread        = null;
  private String       m_Status        = "Not Connected";

  private String       m_ProxyType     = null;
  private String       m_ProxyHost     = null;
  private int          m_ProxyPort     = 0;
  private volatile Socket m_Socket     = null;
  private InputStream  m_InputStream   = null;
  private OutputStream m_OutputStream  = null;

  private int          m_FrameDepth    = 0;
  private int          m_FrameWidth    = 0;
  private int          m_FrameHeight   = 0;
  private int          m_FrameStride   = 0;
  private int[]        m_FrameBuffer   = null;

  private int[]        m_ScreenBuffer  = null;
  private Image        m_SourceImage   = null;
  private Image        m_FrameImage    = null;
  private Image        m_ScaledImage   = null;

  //---------------------------------------------------------------------------
  // Construction
  //---------------------------------------------------------------------------

  public Device(int screenWidth, int screenHeight, int screenDepth, int screenScale) {

    //
    // Initialize member variables. The screen depth is rounded up to the
    // nearest legal value.
    //
    m_ScreenSize.width  = screenWidth;
    m_ScreenSize.height = screenHeight;
    m_ScreenDepth       = screenDepth;
    // Depths round up: 2 or less becomes 2, 3 and 4 become 4, 5 to 8 become 8, and anything larger
    // becomes 16.
    if (m_ScreenDepth <= 2) {
      m_ScreenDepth = 2;
    }
    else if (m_ScreenDepth <= 4) {
      m_ScreenDepth = 4;
    }
    else if (m_ScreenDepth <= 8) {
      m_ScreenDepth = 8;
    }
    else {
      m_ScreenDepth = 16;
    }
    m_ScreenScale = screenScale;
    // Scale is clamped to 1 or 2. The reported size is the given size times the scale, e.g. 320 x
    // 240 at scale 2 becomes 640 x 480.
    if (m_ScreenScale < 1) {
      m_ScreenScale = 1;
    }
    else if (m_ScreenScale > 2) {
      m_ScreenScale = 2;
    }
    m_ScreenSize.width  *= m_ScreenScale;
    m_ScreenSize.height *= m_ScreenScale;

    //
    // Tell AWT to allow events. Events will call processKeyEvent(),
    // processMouseEvent() and processMouseMotionEvent() respectively.
    //
    enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK |
                 AWTEvent.MOUSE_MOTION_EVENT_MASK);

  } // END constructor

  //---------------------------------------------------------------------------
  // Public Methods
  //---------------------------------------------------------------------------

  public synchronized void connect(String host, int port, String proxyType, String proxyHost, int proxyPort) {
    // Keeps at most one reader thread and socket alive at a time.
    disconnect();
    m_Host      = host;
    m_Port      = port;
    m_ProxyType = proxyType;
    m_ProxyPort = proxyPort;
    m_ProxyHost = proxyHost;
    m_Thread    = new Thread(this);
    m_Thread.start();
  } // END connect

  /**
   * The thread is interrupted first, so that run() gives up a socket that it opens after this looks
   * at m_Socket. The socket is closed so that a read blocked in run() fails and the thread can end;
   * interrupt() alone does not wake a blocking socket read. join() then waits for run() to finish
   * its cleanup.
   */
  public synchronized void disconnect() {
    if (m_Thread != null) {
      try {
        m_Thread.interrupt();
      }
      catch (Exception e) {
      }
    }
    if (m_Socket != null) {
      try {
        m_Socket.close();
      }
      catch (Exception e) {
      }
    }
    if (m_Thread != null) {
      try {
        m_Thread.join();
      }
      catch (Exception e) {
      }
    }
    m_Host      = null;
    m_Port      = 0;
    m_Thread    = null;
    m_ProxyType = null;
    m_ProxyHost = null;
    m_ProxyPort = 0;
  } // END disconnect

  //---------------------------------------------------------------------------
  // Public Methods (Overridden from Canvas)
  //---------------------------------------------------------------------------

  public void paint(Graphics g) {
    synchronized (m_ScreenLock) {
      if (m_ScaledImage == null) {
        g.clearRect(0, 0, m_ScreenSize.width, m_ScreenSize.height);
        if (m_Status != null) {
          FontMetrics fm  = g.getFontMetrics();
          int         sw  = fm.stringWidth(m_Status);
          int         sh  = fm.getHeight();
          int         sx  = (m_ScreenSize.width - sw) / 2;
          // drawString() takes the baseline, so sh is added to move the text from its top edge
          // down to its baseline.
          int         sy  = (m_ScreenSize.height - sh) / 2 + sh;
          g.drawString(m_Status, sx, sy);
        }
      }
      else {
        g.drawImage(m_ScaledImage, 0, 0, null);
      }
    }
  } // END paint

  /**
   * The default update() clears the background before painting; calling paint() directly avoids
   * flicker between frames.
   */
  public void update(Graphics g) {
    paint(g);
  } // END update

  public Dimension getMinimumSize() {
    return m_ScreenSize;
  } // END getMinimumSize

  public Dimension getMaximumSize() {
    return m_ScreenSize;
  } // END getMaximumSize

  public Dimension getPreferredSize() {
    return m_ScreenSize;
  } // END getPreferredSize

  /**
   * Lets the canvas take keyboard focus so that key events reach processKeyEvent().
   */
  public boolean isFocusTraversable() {
    return true;
  } // END isFocusTraversable

  //---------------------------------------------------------------------------
  // Runnable Interface Methods
  //---------------------------------------------------------------------------

  public void run() {

    // The message loop never ends normally, so this default is replaced whenever an exception ends
    // the connection.
    String status = "Not Connected";

    //
    // Encapsulate everything into a big try...catch block.
    //
    try {

      //
      // Create the connection. When the socket is created, that is a sign
      // that we are connected, unless disconnect() has interrupted the thread.
      //
      setStatus("Connecting...");
      if (m_ProxyType != null) {
        if (!m_ProxyType.equalsIgnoreCase("HTTP")) {
          throw new IOException("Unknown Proxy Type: " + m_ProxyType);
        }
        m_Socket = new Socket(m_ProxyHost, m_ProxyPort);
        if (Thread.currentThread().isInterrupted()) {
          throw new SocketException("Socket closed");
        }
        BufferedReader reply =
          new BufferedReader(new InputStreamReader(m_Socket.getInputStream()));
        OutputStreamWriter request =
          new OutputStreamWriter(m_Socket.getOutputStream());
        // Asks the HTTP proxy to open a tunnel. The status line must start with "HTTP/" and carry
        // a 200 code, and the header lines up to the blank line are skipped before the protocol
        // starts.
        request.write("CONNECT " + m_Host + ":" + m_Port + " HTTP/1.0\r\n\r\n");
        request.flush();
        String response = reply.readLine();
        StringTokenizer st = new StringTokenizer(response);
        if (!st.hasMoreTokens() || !st.nextToken().startsWith("HTTP/")) {
          throw new IOException(response);
        }
        if (!st.hasMoreTokens() || !st.nextToken().startsWith("200")) {
          throw new IOException(response);
        }
        do {
          response = reply.readLine();
        } while (response.length() != 0);
      }
      else {
        m_Socket = new Socket(m_Host, m_Port);
        if (Thread.currentThread().isInterrupted()) {
          throw new SocketException("Socket closed");
        }
      }
      // Disables Nagle's algorithm so small input messages go out without delay.
      m_Socket.setTcpNoDelay(true);

      //
      // Obtain the stream objects.
      //
      synchronized (m_StreamLock) {
        m_InputStream  = new BufferedInputStream(m_Socket.getInputStream(),
                                                 65536 + 6);
        m_OutputStream = new BufferedOutputStream(m_Socket.getOutputStream(),
                                                  4096);
        // The depth command goes out in the same m_StreamLock block that publishes the streams, so
        // no input event can reach the server before it. The event writers return early while
        // m_OutputStream is null.
        write8(CMD_COLOR_DEPTH);
        write8(m_ScreenDepth);
        flushOutput();
      }

      //
      // Everything is ready now.
      //
      requestFocus();
      setStatus(null);

      //
      // Process messages from the remote end forever.
      //
      while (true) {
        readMessage();
        repaint();
      }

    }
    catch (Exception e) {
      status = e.getMessage();
      // Some exceptions carry no message; toString() at least gives the class name.
      if (status == null) {
        status = e.toString();
      }
    }
    finally {

      //
      // Close the socket if it is still connected.
      //
      try {
        m_Socket.close();
      }
      catch (Exception e) {
      }
      finally {
        m_Socket = null;
      }

      //
      // Close the streams.
      //
      synchronized (m_StreamLock) {
        try {
          m_InputStream.close();
        }
        catch (Exception e) {
        }
        finally {
          m_InputStream = null;
        }
        try {
          m_OutputStream.close();
        }
        catch (Exception e) {
        }
        finally {
          m_OutputStream = null;
        }
      }

      //
      // Clear out the screen.
      //
      synchronized (m_ScreenLock) {
        // Zeroed attributes make the next connection's first update allocate fresh, all-zero
        // buffers for the XOR deltas.
        m_FrameDepth   = 0;
        m_FrameWidth   = 0;
        m_FrameHeight  = 0;
        m_FrameStride  = 0;
        m_FrameBuffer  = null;
        m_ScreenBuffer = null;
        m_SourceImage  = null;
        m_FrameImage   = null;
        m_ScaledImage  = null;
      }

      //
      // Set the disconnected status string.
      //
      setStatus(status);

    }

  } // END run

  //---------------------------------------------------------------------------
  // Protected Methods
  //---------------------------------------------------------------------------

  protected void processKeyEvent(KeyEvent e) {
    super.processKeyEvent(e);
    writeMessage(e);  // Write the Event to the server.
    e.consume();      // Before AWT gets it!
  } // END processKeyEvent

  protected void processMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
      // A click grabs focus so that later keys go to the remote side.
      requestFocus();
    }
    writeMessage(e);
  } // END processMouseEvent

  protected void processMouseMotionEvent(MouseEvent e) {
    super.processMouseMotionEvent(e);
    writeMessage(e);
  } // END processMouseMotionEvent

  //---------------------------------------------------------------------------
  // Private Methods
  //---------------------------------------------------------------------------

  private void setStatus(String status) {
    synchronized (m_ScreenLock) {
      m_Status = status;
    }
    repaint();
  } // END setStatus

  private void readMessage() throws IOException {

    int n;
    int length, offs, code;
    boolean repeat;

    //
    // Get the command byte and check it.
    //
    int cmd = read8();
    if (cmd != CMD_SCREEN_UPDATE) {
      throw new IOException("Unknown Command: " + cmd);
    }

    //
    // Get and verify the screen depth.
    //
    int depth = read8();
    // The depth is taken from each message as sent by the server, independently of the depth
    // requested after connecting.
    if ((depth != 2) && (depth != 4) && (depth != 8) && (depth != 16)) {
      throw new IOException("Unsupported color depth: " + depth);
    }

    //
    // Get the screen dimensions.
    //
    int width  = read16();
    int height = read16();
    // Row width in pixels, padded so each row fills whole 32-bit words. It is computed in long so
    // the size check below cannot overflow. Example: width 100 at depth 2 is 200 bits, padded to
    // 224, so the stride is 112 pixels; at depth 16 it stays 100.
    long stride = (((long) width * depth + 31) & ~31L) / depth;
    if ((width == 0) || (height == 0) ||
        (stride * height > Integer.MAX_VALUE)) {
      throw new IOException("Unsupported screen size: " + width + "x" + height);
    }

    //
    // Create a new image if the screen attributes have changed.
    //
    if ((depth  != m_FrameDepth) ||
        (width  != m_FrameWidth) ||
        (height != m_FrameHeight)) {
      synchronized (m_ScreenLock) {
        m_FrameDepth   = depth;
        m_FrameWidth   = width;
        m_FrameHeight  = height;
        // Same padding as the check above. Width comes from read16, so width * depth is at most
        // 65535 * 16 and fits in an int.
        m_FrameStride  = ((m_FrameWidth * m_FrameDepth + 31) & ~31) / m_FrameDepth;
        // The frame buffer holds the decoder's running state; the screen buffer holds only
        // completed frames for the image source.
        m_FrameBuffer  = new int[m_FrameStride * m_FrameHeight];
        m_ScreenBuffer = new int[m_FrameStride * m_FrameHeight];
        ColorModel cm = null;
        if (m_FrameDepth == 2) {
          cm = new IndexColorModel(2, 4, PAL_2BPP, PAL_2BPP, PAL_2BPP);
        }
        else if (m_FrameDepth == 4) {
          cm = new IndexColorModel(4, 16, PAL_4BPP, PAL_4BPP, PAL_4BPP);
        }
        else if (m_FrameDepth == 8) {
          // 8-bit pixels are 3-3-2 RGB and 16-bit pixels are 5-6-5 RGB.
          cm = new DirectColorModel(8, 0xe0, 0x1c, 0x03);
        }
        else {
          cm = new DirectColorModel(16, 0xf800, 0x07e0, 0x001f);
        }
        MemoryImageSource mis = new MemoryImageSource(m_FrameWidth,
                                                      m_FrameHeight,
                                                      cm,
                                                      m_ScreenBuffer,
                                                      0,
                                                      m_FrameStride);
        // Without animation mode, the newPixels() call after each message would not push later
        // changes of m_ScreenBuffer to the image.
        mis.setAnimated(true);
        m_SourceImage  = Toolkit.getDefaultToolkit().createImage(mis);
        m_FrameImage   = createImage(m_FrameWidth, m_FrameHeight);
        m_ScaledImage  = createImage(m_FrameWidth  * m_ScreenScale,
                                     m_FrameHeight * m_ScreenScale);
        // Resizes the component to the new frame. The canvas must already be in a container at
        // this point, since getParent() is called.
        if ((m_ScreenSize.width  != m_FrameWidth  * m_ScreenScale) ||
            (m_ScreenSize.height != m_FrameHeight * m_ScreenScale)) {
          m_ScreenSize.width  = m_FrameWidth  * m_ScreenScale;
          m_ScreenSize.height = m_FrameHeight * m_ScreenScale;
          invalidate();
          getParent().validate();
        }
      }
    }

    //
    // Enter the main decoding loop.
    //
    n = m_FrameBuffer.length;
    // The stream must cover the whole buffer, stride padding included; decoding ends only when
    // offs reaches n exactly.
    for (offs = 0; offs < n; ) {

      //
      // Read the next length byte and parse it. With bit 6 set, a second
      // byte supplies the upper bits of the run length.
      //
      code   = read8();
      // Bit 7 marks a repeat run and bit 6 an extended length; the low six bits hold the length
      // minus one. Example: code 0x45 followed by 0x02 gives (2 << 6 | 5) + 1 = 134 units. Lengths
      // range from 1 to 16384.
      repeat = ((code & 0x80) != 0);
      if ((code & 0x40) != 0) {
        length = ((read8() << 6) | (code & 0x3f)) + 1;
      }
      else {
        length = (code & 0x3f) + 1;
      }

      //
      // Verify the run length.
      //
      int runEnd = 0;
      // The run length counts input units, not pixels. A byte holds four pixels at depth 2 and two
      // at depth 4, while depths 8 and 16 use one unit per pixel. Checking before decoding keeps
      // every write inside the buffer.
      if (m_FrameDepth == 2) {
        runEnd = offs + (length << 2);
      }
      else if (m_FrameDepth == 4) {
        runEnd = offs + (length << 1);
      }
      else {
        runEnd = offs + length;
      }
      if (runEnd > n) {
        throw new IOException("Read Buffer Overflow");
      }

      //
      // 2 bits per pixel.
      //
      if (m_FrameDepth == 2) {

        //
        // Check for a repeatable delta packet.
        //
        if (repeat) {

          //
          // Get the repeating delta pattern.
          //
          code = read8();

          //
          // Repeat the delta pattern.
          //
          do {
            // Deltas are XORed into the previous frame, so m_FrameBuffer must survive between
            // messages. It starts as all zeros whenever it is reallocated. The highest two bits
            // belong to the leftmost pixel.
            m_FrameBuffer[offs++] ^= ((code >> 6) & 3);
            m_FrameBuffer[offs++] ^= ((code >> 4) & 3);
            m_FrameBuffer[offs++] ^= ((code >> 2) & 3);
            m_FrameBuffer[offs++] ^= ((code >> 0) & 3);
          } while (--length > 0);

        }
        else {

          //
          // Process each delta individually.
          //
          do {

            //
            // Get the pixel delta values.
            //
            code = read8();

            //
            // Apply the delta values to the screen pixels.
            //
            m_FrameBuffer[offs++] ^= ((code >> 6) & 3);
            m_FrameBuffer[offs++] ^= ((code >> 4) & 3);
            m_FrameBuffer[offs++] ^= ((code >> 2) & 3);
            m_FrameBuffer[offs++] ^= ((code >> 0) & 3);

          } while (--length > 0);

        }

      } // END 2bpp

      //
      // 4 bits per pixel.
      //
      else if (m_FrameDepth == 4) {

        //
        // Check for a repeatable delta packet.
        //
        if (repeat) {

          //
          // Get the repeating delta pattern.
          //
          code = read8();

          //
          // Repeat the delta pattern.
          //
          do {
            // The high nibble belongs to the left pixel of the pair.
            m_FrameBuffer[offs++] ^= (code >> 4);
            m_FrameBuffer[offs++] ^= (code & 0x0f);
          } while (--length > 0);

        }
        else {

          //
          // Process each delta individually.
          //
          do {

            //
            // Get the pixel delta values.
            //
            code = read8();

            //
            // Apply the delta values to the screen pixels.
            //
            m_FrameBuffer[offs++] ^= (code >> 4);
            m_FrameBuffer[offs++] ^= (code & 0x0f);

          } while (--length > 0);

        }

      } // END 4bpp

      //
      // 8 bits per pixel.
      //
      else if (m_FrameDepth == 8) {

        //
        // Check for a repeatable delta packet.
        //
        if (repeat) {

          //
          // Get the repeating delta pattern.
          //
          code = read8();

          //
          // Repeat the delta pattern.
          //
          do {
            m_FrameBuffer[offs++] ^= code;
          } while (--length > 0);

        }
        else {

          //
          // Process each delta individually.
          //
          do {

            //
            // Get the pixel delta values.
            //
            code = read8();

            //
            // Apply the delta values to the screen pixels.
            //
            m_FrameBuffer[offs++] ^= code;

          } while (--length > 0);

        }

      } // END 8bpp

      //
      // 16 bits per pixel.
      //
      else {

        //
        // Check for a repeatable delta packet.
        //
        if (repeat) {

          //
          // Get the repeating delta pattern.
          //
          code = read16();

          //
          // Repeat the delta pattern.
          //
          do {
            m_FrameBuffer[offs++] ^= code;
          } while (--length > 0);

        }
        else {

          //
          // Process each delta individually.
          //
          do {

            //
            // Get the pixel delta values.
            //
            code = read16();

            //
            // Apply the delta values to the screen pixels.
            //
            m_FrameBuffer[offs++] ^= code;

          } while (--length > 0);

        }

      } // END 16bpp

    } // END for

    //
    // Copy the decoded data to the source image buffer and update the screen.
    //
    synchronized (m_ScreenLock) {
      // Decoding works in m_FrameBuffer outside m_ScreenLock so paint() is not blocked. Only the
      // finished frame is copied into m_ScreenBuffer, the array the MemoryImageSource reads.
      // The source image is then drawn into the unscaled frame image and stretched into the scaled
      // image, which is what paint() shows.
      System.arraycopy(m_FrameBuffer, 0, m_ScreenBuffer, 0, n);
      ((MemoryImageSource) m_SourceImage.getSource()).newPixels();
      Graphics g = m_FrameImage.getGraphics();
      g.drawImage(m_SourceImage, 0, 0, null);
      g.dispose();
      g = m_ScaledImage.getGraphics();
      // The target size is m_ScreenSize, which equals the frame size times the scale after the
      // resize above.
      g.drawImage(m_FrameImage, 0, 0, m_ScreenSize.width, m_ScreenSize.height, null);
      g.dispose();
    }

  } // END readMessage

  private void writeMessage(KeyEvent e) {

    synchronized (m_StreamLock) {

      //
      // Do nothing if disconnected.
      //
      if (m_OutputStream == null) {
        return;
      }

      //
      // Process the event.
      //
      try {

        //
        // Map the AWT event to one of the client commands.
        //
        int cmd;
        // KEY_TYPED events and other IDs are ignored; only presses and releases are forwarded.
        switch (e.getID()) {
        case KeyEvent.KEY_PRESSED:
          cmd = CMD_KEY_PRESS;
          break;
        case KeyEvent.KEY_RELEASED:
          cmd = CMD_KEY_RELEASE;
          break;
        default:
          return;
        }

        //
        // Map the keycode.
        //
        int key = mapKey(e.getKeyCode());
        // VK_MINUS is not in mapKey(), so '-' and '_' are recognized by character instead.
        if (key == 0) {
          char c = e.getKeyChar();
          if ((c == '-') || (c == '_')) {
            key = 0xbd;
          }
        }

        //
        // Write the event to the remote server if we have an
        // associated remote keycode.
        //
        if (key != 0) {
          write8(cmd);
          write8(key);
          flushOutput();
        }

        //
        // Report keys that have no remote keycode.
        //
        else {
System.out.println("Unmapped key: " + e);
        }

      }
      catch (Exception exc) {
      }

    }

  } // END writeMessage

  private void writeMessage(MouseEvent e) {

    synchronized (m_StreamLock) {

      //
      // Do nothing if disconnected.
      //
      if (m_OutputStream == null) {
        return;
      }

      //
      // Process the event.
      //
      try {

        //
        // Map the AWT event to one of the client commands. The right
        // button is sent as button 2 and the middle button as button 3.
        //
        int cmd;
        int mods = e.getModifiers();
        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED:
          if ((mods & InputEvent.BUTTON3_MASK) != 0) {
            cmd = CMD_BUTTON2_PRESS;
          }
          else if ((mods & InputEvent.BUTTON2_MASK) != 0) {
            cmd = CMD_BUTTON3_PRESS;
          }
          else {
            cmd = CMD_BUTTON1_PRESS;
          }
          break;
        case MouseEvent.MOUSE_RELEASED:
          if ((mods & InputEvent.BUTTON3_MASK) != 0) {
            cmd = CMD_BUTTON2_RELEASE;
          }
          else if ((mods & InputEvent.BUTTON2_MASK) != 0) {
            cmd = CMD_BUTTON3_RELEASE;
          }
          else {
            cmd = CMD_BUTTON1_RELEASE;
          }
          break;
        // Plain MOUSE_MOVED events are not sent, so the pointer position only goes out while a
        // button is held.
        case MouseEvent.MOUSE_DRAGGED:
          cmd = CMD_MOUSE_MOVE;
          break;
        default:
          return;
        }

        //
        // Setup the x and y position data.
        //
        int x, y;
        // Coordinates are mapped back to frame pixels and clamped, because a drag can leave the
        // canvas and report negative or oversized positions; before the first update they are 0.
        x = e.getX() / m_ScreenScale;
        if (x >= m_FrameWidth) {
          x = m_FrameWidth - 1;
        }
        if (x < 0) {
          x = 0;
        }
        y = e.getY() / m_ScreenScale;
        if (y >= m_FrameHeight) {
          y = m_FrameHeight - 1;
        }
        if (y < 0) {
          y = 0;
        }

        //
        // Write the event to the remote server.
        //
        write8(cmd);
        write16(x & 0xffff);
        write16(y & 0xffff);
        flushOutput();

      }
      catch (Exception exc) {
      }

    }

  } // END writeMessage

  // Map the AWT KeyEvent virtual key code (KeyEvent.VK_?) to the remote key code.
  private int mapKey(int code) {
    switch (code) {
    case KeyEvent.VK_A:
      return 65;
    case KeyEvent.VK_B:
      return 66;
    case KeyEvent.VK_C:
      return 67;
    case KeyEvent.VK_D:
      return 68;
    case KeyEvent.VK_E:
      return 69;
    case KeyEvent.VK_F:
      return 70;
    case KeyEvent.VK_G:
      return 71;
    case KeyEvent.VK_H:
      return 72;
    case KeyEvent.VK_I:
      return 73;
    case KeyEvent.VK_J:
      return 74;
    case KeyEvent.VK_K:
      return 75;
    case KeyEvent.VK_L:
      return 76;
    case KeyEvent.VK_M:
      return 77;
    case KeyEvent.VK_N:
      return 78;
    case KeyEvent.VK_O:
      return 79;
    case KeyEvent.VK_P:
      return 80;
    case KeyEvent.VK_Q:
      return 81;
    case KeyEvent.VK_R:
      return 82;
    case KeyEvent.VK_S:
      return 83;
    case KeyEvent.VK_T:
      return 84;
    case KeyEvent.VK_U:
      return 85;
    case KeyEvent.VK_V:
      return 86;
    case KeyEvent.VK_W:
      return 87;
    case KeyEvent.VK_X:
      return 88;
    case KeyEvent.VK_Y:
      return 89;
    case KeyEvent.VK_Z:
      return 90;
    case KeyEvent.VK_0:
      return 48;
    case KeyEvent.VK_1:
      return 49;
    case KeyEvent.VK_2:
      return 50;
    case KeyEvent.VK_3:
      return 51;
    case KeyEvent.VK_4:
      return 52;
    case KeyEvent.VK_5:
      return 53;
    case KeyEvent.VK_6:
      return 54;
    case KeyEvent.VK_7:
      return 55;
    case KeyEvent.VK_8:
      return 56;
    case KeyEvent.VK_9:
      return 57;
    case KeyEvent.VK_F1:
      return 112;
    case KeyEvent.VK_F2:
      return 113;
    case KeyEvent.VK_F3:
      return 114;
    case KeyEvent.VK_F4:
      return 115;
    case KeyEvent.VK_F5:
      return 116;
    case KeyEvent.VK_F6:
      return 117;
    case KeyEvent.VK_F7:
      return 118;
    case KeyEvent.VK_F8:
      return 119;
    case KeyEvent.VK_F9:
      return 120;
    case KeyEvent.VK_F10:
      return 121;
    case KeyEvent.VK_F11:
      return 122;
    case KeyEvent.VK_F12:
      return 123;
    case KeyEvent.VK_SHIFT:
      return 16;
    case KeyEvent.VK_CONTROL:
      return 17;
    case KeyEvent.VK_ALT:
      return 18;
    // VK_META maps to 0, so it is never sent.
    case KeyEvent.VK_META:
      return 0;
    case KeyEvent.VK_SPACE:
      return 32;
    case KeyEvent.VK_COMMA:
      return 188;
    case KeyEvent.VK_PERIOD:
      return 190;
    case KeyEvent.VK_SLASH:
      return 191;
    case KeyEvent.VK_SEMICOLON:
      return 186;
    case KeyEvent.VK_BACK_QUOTE:
      return 192;
    case KeyEvent.VK_OPEN_BRACKET:
      return 219;
    case KeyEvent.VK_BACK_SLASH:
      return 220;
    case KeyEvent.VK_CLOSE_BRACKET:
      return 221;
    // Raw codes that already equal these remote values pass through unchanged.
    case 186:
    case 187:
    case 188:
    case 190:
    case 191:
    case 219:
    case 220:
    case 221:
      return code;
    case KeyEvent.VK_EQUALS:
      return 187;
    case KeyEvent.VK_QUOTE:
      return 222;
    case KeyEvent.VK_BACK_SPACE:
      return 8;
    case KeyEvent.VK_TAB:
      return 9;
    case KeyEvent.VK_CAPS_LOCK:
      return 20;
    case KeyEvent.VK_ENTER:
      return 13;
    case KeyEvent.VK_CANCEL:
      return 3;
    case KeyEvent.VK_CLEAR:
      return 12;
    case KeyEvent.VK_NUM_LOCK:
      return 144;
    case KeyEvent.VK_NUMPAD0:
      return 96;
    case KeyEvent.VK_NUMPAD1:
      return 97;
    case KeyEvent.VK_NUMPAD2:
      return 98;
    case KeyEvent.VK_NUMPAD3:
      return 99;
    case KeyEvent.VK_NUMPAD4:
      return 100;
    case KeyEvent.VK_NUMPAD5:
      return 101;
    case KeyEvent.VK_NUMPAD6:
      return 102;
    case KeyEvent.VK_NUMPAD7:
      return 103;
    case KeyEvent.VK_NUMPAD8:
      return 104;
    case KeyEvent.VK_NUMPAD9:
      return 105;
    case KeyEvent.VK_DIVIDE:
      return 111;
    case KeyEvent.VK_MULTIPLY:
      return 106;
    case KeyEvent.VK_SUBTRACT:
      return 109;
    case KeyEvent.VK_ADD:
      return 107;
    case KeyEvent.VK_SEPARATER:
      return 108;
    case KeyEvent.VK_DECIMAL:
      return 110;
    case KeyEvent.VK_SCROLL_LOCK:
      return 145;
    case KeyEvent.VK_PAUSE:
      return 19;
    case KeyEvent.VK_ESCAPE:
      return 27;
    case KeyEvent.VK_DELETE:
      return 46;
    case KeyEvent.VK_INSERT:
      return 45;
    case KeyEvent.VK_PRINTSCREEN:
      return 42;
    case KeyEvent.VK_HELP:
      return 47;
    case KeyEvent.VK_HOME:
      return 36;
    case KeyEvent.VK_END:
      return 35;
    case KeyEvent.VK_PAGE_UP:
      return 33;
    case KeyEvent.VK_PAGE_DOWN:
      return 34;
    case KeyEvent.VK_UP:
      return 38;
    case KeyEvent.VK_DOWN:
      return 40;
    case KeyEvent.VK_LEFT:
      return 37;
    case KeyEvent.VK_RIGHT:
      return 39;
    default:
      return 0;
    }
  } // END mapKey

  /**
   * End of stream becomes an EOFException, which ends the message loop in run().
   */
  private int read8() throws IOException {
    int result = m_InputStream.read();
    if (result < 0) {
      throw new EOFException();
    }
    return result;
  } // END read8

  /**
   * Little-endian: bytes 0x34 then 0x12 give 0x1234. The byte order relies on Java evaluating the
   * left operand first.
   */
  private int read16() throws IOException {
    return (read8() & 0xff) |
           (read8() << 8);
  } // END read16

  private void write8(int value) throws IOException {
    m_OutputStream.write(value);
  } // END write8

  /**
   * Low byte first, matching read16().
   */
  private void write16(int value) throws IOException {
    m_OutputStream.write((value >>> 0) & 0xff);
    m_OutputStream.write((value >>> 8) & 0xff);
  } // END write16

  private void write32(long value) throws IOException {
    write16((int) ((value >>>  0) & 0xffff));
    write16((int) ((value >>> 16) & 0xffff));
  } // END write32

  private void flushOutput() throws IOException {
    m_OutputStream.flush();
  } // END flushOutput

} // END Device Class
