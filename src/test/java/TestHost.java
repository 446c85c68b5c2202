import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: hosts Client as the start does (its AppletStub, a frame, init() and start()), and
 * reads what the canvas shows.
 */
@SuppressWarnings("removal")
class TestHost implements AppletStub {

  private Map<String, String> m_Params = new HashMap<String, String>();

  /** Starts a Client with Host=127.0.0.1 and the given Name=value parameters. */
  static Client start(String... params) throws Exception {
    TestHost host = new TestHost();
    host.m_Params.put("Host", "127.0.0.1");
    for (String param : params) {
      String[] nv = param.split("=", 2);
      host.m_Params.put(nv[0], nv[1]);
    }
    Client client = new Client();
    client.setStub(host);
    client.init();
    Frame frame = new Frame();
    frame.add(client);
    frame.pack();
    client.start();
    return client;
  }

  static void stop(Client client) {
    if (client != null) {
      client.stop();
      client.destroy();
      ((Frame) client.getParent()).dispose();
    }
  }

  static Device device(Client client) {
    return (Device) client.getComponent(0);
  }

  /** What the canvas paints, cut to width x height. */
  private static BufferedImage paint(Device device, int width, int height) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    device.paint(g);
    g.dispose();
    return image;
  }

  /** The colour (0xRRGGBB) that the canvas paints at x, y. */
  static int rgb(Device device, int x, int y) {
    return paint(device, x + 1, y + 1).getRGB(x, y) & 0xffffff;
  }

  /** Waits until row y of the canvas starts with the given colours. */
  static void awaitRow(Device device, int y, int... rgb) throws InterruptedException {
    int[] shown = new int[rgb.length];
    await("row " + y + " to show " + Arrays.toString(rgb), () -> {
      BufferedImage image = paint(device, rgb.length, y + 1);
      for (int x = 0; x < rgb.length; ++x) {
        shown[x] = image.getRGB(x, y) & 0xffffff;
      }
      return Arrays.equals(shown, rgb);
    });
  }

  static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  static String status(Device device) {
    try {
      return (String) field(device, "m_Status");
    }
    catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      Thread.sleep(10);
    }
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return getCodeBase();
  }

  // A host that can't be reached, so that only the Host parameter leads to the peer.
  public URL getCodeBase() {
    try {
      return new URL("http://codebase.invalid/");
    }
    catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  public String getParameter(String name) {
    return m_Params.get(name);
  }

  public AppletContext getAppletContext() {
    return null;
  }

  public void appletResize(int width, int height) {
  }

}
