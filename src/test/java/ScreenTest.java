import java.awt.Dimension;
import java.util.Arrays;

import org.junit.Test;

/** The canvas asks for the rounded depth and decodes, scales and sizes screen updates. */
public class ScreenTest extends PeerTest {

  private static final int BLACK = 0x000000;
  private static final int RED   = 0xff0000;
  private static final int GREEN = 0x00ff00;
  private static final int BLUE  = 0x0000ff;
  private static final int WHITE = 0xffffff;

  private Device connect(String screen, int depth) throws Exception {
    m_Client = TestHost.start("Port=" + m_Peer.port(), "Screen=" + screen);
    m_Peer.accept();
    m_Peer.expect(0x01, depth);
    return TestHost.device(m_Client);
  }

  @Test
  public void sixteenBitRunsXorOntoTheLastFrame() throws Exception {
    Device d = connect("70x1x5x1", 8);
    // 70x1: a repeat run of 3 red, a literal run of green and blue, an extended repeat of 65 white.
    m_Peer.send(0x02, 16, 70, 0, 1, 0,
                0x82, 0x00, 0xf8,
                0x01, 0xe0, 0x07, 0x1f, 0x00,
                0xc0, 0x01, 0xff, 0xff);
    int[] row = new int[70];
    Arrays.fill(row, WHITE);
    row[0] = row[1] = row[2] = RED;
    row[3] = GREEN;
    row[4] = BLUE;
    TestHost.awaitRow(d, 0, row);

    // Green XORed onto all 70 pixels with one extended repeat run.
    m_Peer.send(0x02, 16, 70, 0, 1, 0, 0xc5, 0x01, 0xe0, 0x07);
    for (int x = 0; x < row.length; ++x) {
      row[x] ^= GREEN;
    }
    TestHost.awaitRow(d, 0, row);
  }

  @Test
  public void depthsTwoFourAndEightKeepPixelOrder() throws Exception {
    Device d = connect("16x1x2x1", 2);
    // 16x1 at depth 2: a literal 0x1b (pixels 0, 1, 2, 3), then 0xe4 (3, 2, 1, 0) three times.
    m_Peer.send(0x02, 2, 16, 0, 1, 0, 0x00, 0x1b, 0x82, 0xe4);
    TestHost.awaitRow(d, 0, BLACK, 0x555555, 0xaaaaaa, WHITE, WHITE, 0xaaaaaa, 0x555555, BLACK);

    // 8x1 at depth 4: a literal 0x0f, then 0xf0 repeated three times.
    m_Peer.send(0x02, 4, 8, 0, 1, 0, 0x00, 0x0f, 0x82, 0xf0);
    TestHost.awaitRow(d, 0, BLACK, WHITE, WHITE, BLACK, WHITE, BLACK, WHITE, BLACK);

    // 4x1 at depth 8 (RGB 3-3-2): a literal run of red and green, then blue repeated twice.
    m_Peer.send(0x02, 8, 4, 0, 1, 0, 0x01, 0xe0, 0x1c, 0x81, 0x03);
    TestHost.awaitRow(d, 0, RED, GREEN, BLUE, BLUE);
  }

  @Test
  public void scaleTwoDoublesAndTakesTheSentSize() throws Exception {
    Device d = connect("2x2x16x2", 16);
    // 3x2 has a stride of 4: a literal run of red, green, blue and the pad, then 4 zeros repeated.
    m_Peer.send(0x02, 16, 3, 0, 2, 0,
                0x03, 0x00, 0xf8, 0xe0, 0x07, 0x1f, 0x00, 0x00, 0x00,
                0x83, 0x00, 0x00);
    TestHost.await("the new size", () -> d.getSize().equals(new Dimension(6, 4)));
    TestHost.awaitRow(d, 1, RED, RED, GREEN, GREEN, BLUE, BLUE);
    TestHost.awaitRow(d, 2, BLACK, BLACK, BLACK, BLACK, BLACK, BLACK);
  }

}
