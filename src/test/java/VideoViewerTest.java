/*
 * Runs VideoViewer inside ViewerPage against a CameraServer started on a free loopback port before
 * each test, and checks what it paints, what it reports and what it sends. Standard output is
 * copied into one shared buffer, and the camera prints each request line it gets, so a test can
 * wait for the viewer's, the page's and the camera's log lines alike. Open records where the
 * buffer ends and Logged searches only after that point, so each test waits with Until for lines
 * from the page it opened last. Shows compares painted pixels with text drawn in the expected
 * colour.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// VideoViewer as ViewerPage hosts it, against CameraServer on a loopback port.
public class VideoViewerTest
{
	/**
	 * A StringBuffer because the camera's serving threads and the viewer's threads print at the
	 * same time; it grows for the whole run, and offsets into it stay valid.
	 */
	private static final StringBuffer m_Out = new StringBuffer();
	/**
	 * Holding the sockets keeps them listening: the OS completes each connect into the backlog,
	 * but nothing ever accepts or answers.
	 */
	private static final List<ServerSocket> m_Silent = new ArrayList<ServerSocket>();
	private static final Color ORANGE = new Color(255, 140, 85);
	/**
	 * Length of m_Out at the last Open, so text left by an earlier page cannot satisfy Logged.
	 */
	private int m_nOutStart;
	private CameraServer m_Camera;
	private ViewerPage m_Page;

	@BeforeAll
	static void CaptureOutput()
	{
		// Set once for the whole run; FilterOutputStream sends array writes through write(int)
		// byte by byte, so every printed byte passes here.
		System.setOut(new PrintStream(new FilterOutputStream(System.out)
		{
			public void write(int b) throws IOException
			{
				out.write(b);
				// Each byte becomes one char, so only ASCII text can be matched as printed.
				m_Out.append((char)b);
			}
		}, true));
	}

	@BeforeEach
	void StartCamera() throws Exception
	{
		// Port 0 lets the OS pick a free port; the login, password, mac and session id match
		// Open's defaults, and 2 is the viewer limit.
		m_Camera = new CameraServer(0, "admin", "secret", "MAC1", "S1", 2);
		m_Camera.start();
	}

	@AfterEach
	void CloseAll() throws Exception
	{
		if (m_Page != null)
			m_Page.Close();
		m_Camera.Close();
		// Language id 1033 clears the bundle, so Spanish chosen by a test does not carry into the
		// next one.
		Messages.SetLanguage(1033);
	}

	private String Addr()
	{
		return "127.0.0.1:" + m_Camera.m_Server.getLocalPort();
	}

	// An address that accepts connections and never answers.
	private static String Silent() throws Exception
	{
		// Never accepted, so a viewer connecting here waits until its timeout.
		ServerSocket silent = new ServerSocket(0);
		m_Silent.add(silent);
		return "127.0.0.1:" + silent.getLocalPort();
	}

	// Opens a new page with the default params, then these (a later one wins).
	private VideoViewer Open(String... params)
	{
		if (m_Page != null)
			m_Page.Close();
		m_nOutStart = m_Out.length();
		// applet_id=7 is the id the page reports back, as in "AppletIsResized(7, ...)".
		m_Page = new ViewerPage(Stream.concat(Stream.of("addr=" + Addr(), "query=/mjpeg.cgi?Resolution=320x240", "login=admin", "pwd=secret",
			"model=ADC-V520", "mac=MAC1", "sessionid=S1", "applet_id=7"), Stream.of(params)).toArray(String[]::new));
		m_Page.Open();
		return m_Page.m_Applet;
	}

	private static boolean Until(BooleanSupplier condition) throws Exception
	{
		// At most 150 checks 100 ms apart, about 15 seconds; it returns false rather than failing,
		// so each caller asserts the result.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		// Checked once more so a condition that turns true during the last sleep still passes.
		return condition.getAsBoolean();
	}

	// Waits for the text in what was printed since the last Open.
	private boolean Logged(String text) throws Exception
	{
		return Until(() -> m_Out.indexOf(text, m_nOutStart) >= 0);
	}

	private static BufferedImage Paint(VideoViewer applet)
	{
		BufferedImage img = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// Gives paint a clip covering the whole image, as an on-screen Graphics carries.
		g.setClip(0, 0, img.getWidth(), img.getHeight());
		g.setBackground(Color.WHITE);
		g.setFont(applet.getFont());
		applet.paint(g);
		return img;
	}

	private static Color Pixel(VideoViewer applet, int x, int y)
	{
		return new Color(Paint(applet).getRGB(x, y));
	}

	// Waits until the applet paints the text as (the start of) its message, drawn at (20, 50), or
	// offset by the border (15) where it is drawn into the video frame.
	private static boolean Shows(VideoViewer applet, String text, Color color, int offset) throws Exception
	{
		return Until(() ->
		{
			BufferedImage shown = Paint(applet);
			BufferedImage expected = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = expected.createGraphics();
			// The inverted colour differs from the text colour in every channel, so in this image
			// only pixels of the text have the text colour.
			g.setColor(new Color(~color.getRGB()));
			g.fillRect(0, 0, shown.getWidth(), shown.getHeight());
			g.setColor(color);
			g.setFont(applet.getFont().deriveFont(12.0f));
			g.drawString(text, 20 + offset, 50 + offset);
			int textPixels = 0;
			for (int x = 0; x < shown.getWidth(); x++)
			{
				for (int y = 0; y < shown.getHeight(); y++)
				{
					// Only text pixels are compared; any other pixel of the shown image may
					// differ, which lets a longer message still match its start.
					if (expected.getRGB(x, y) == color.getRGB())
					{
						if (shown.getRGB(x, y) != color.getRGB())
							return false;
						textPixels++;
					}
				}
			}
			// Zero text pixels would mean nothing was compared, so that does not count as a match.
			return textPixels > 0;
		});
	}

	private static void Mouse(VideoViewer applet, int id, int x, int y)
	{
		// dispatchEvent delivers the event to the applet's listeners on this thread, with no
		// modifiers and a click count of 1.
		applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false));
	}

	@Test
	void LiveViewShowsConnectingThenTheVideoInsideTheBorder() throws Exception
	{
		assertTrue(Shows(Open("addr=" + Silent()), "Connecting...", Color.BLACK, 0));
		VideoViewer applet = Open();
		assertTrue(Until(applet::IsConnected));
		// The camera's frames have a red value of 40, so a dark pixel at (20, 20) is video and the
		// light pixel at (5, 5) is the border.
		assertTrue(Pixel(applet, 20, 20).getRed() < 100); // the dark test picture
		assertTrue(Pixel(applet, 5, 5).getRed() > 200);
	}

	@Test
	void RoutesLocalAndVpnProxyWithItsCommand() throws Exception
	{
		// The main address never answers, so only the alternate one can connect.
		VideoViewer applet = Open("alt_addr=" + Addr(), "addr=" + Silent());
		assertTrue(Until(applet::IsConnected));
		assertEquals("local", applet.GetIpConnection());
		assertFalse(applet.UseVPN());

		VideoViewer vpnApplet = Open("alt_addr=" + Silent(), "addr=" + Silent(), "usevpn=true", "vpnproxyserver=" + Addr());
		assertTrue(Until(vpnApplet::IsConnected));
		assertEquals("vpnIp", vpnApplet.GetIpConnection());
		assertTrue(vpnApplet.UseVPN());
		// The trailing space ends the logged URI, so no other parameters may follow the session
		// id.
		assertTrue(Logged("camera: GET /Video/ProxyLiveVideo.ashx?mac=MAC1&sessionid=S1 "));
		vpnApplet.TriggerRecording("/trigger_recording.cgi");
		// String.valueOf turns a null result, before the reply arrives, into "null" instead of
		// throwing.
		assertTrue(Until(() -> String.valueOf(vpnApplet.GetLastCmdResult()).startsWith("Recording triggered")));
		assertTrue(Logged("camera: GET /Video/ProxyCamControl.ashx?mac=MAC1&sessionid=S1&cmd=TriggerRecording"));
	}

	@Test
	void ConnectionErrorsStopWithTheirMessage() throws Exception
	{
		// Bound and then closed, so connecting to this port is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String[][] cases = {{"pwd=wrong", "CheckThread() statusCode: 401"}, {"query=/none.cgi?Resolution=320x240", "Connect returning 404"},
			{"addr=127.0.0.1:" + closed.getLocalPort(), "Connection refused"}};
		for (String[] errorCase : cases)
		{
			VideoViewer applet = Open(errorCase[0]);
			// The expected line doubles as the failure message, naming the case that failed.
			assertTrue(Logged(errorCase[1]), errorCase[1]);
			assertTrue(Shows(applet, "Failed to connect to the camera.", Color.BLACK, 0), errorCase[0]);
		}
		m_Camera.Close();
		// A limit of 0 answers every stream with 503.
		m_Camera = new CameraServer(0, "admin", "secret", "MAC1", "S1", 0);
		m_Camera.start();
		VideoViewer applet = Open();
		assertTrue(Logged("CheckThread() statusCode: 503"));
		assertTrue(Shows(applet, "Try again later - camera has", Color.BLACK, 0));
		assertFalse(applet.IsConnected());

		// The alternate address refuses while the main one has not answered: each round ends
		// unconnected and aborts its pending attempt, which would otherwise connect later.
		ServerSocket pending = new ServerSocket(0);
		applet = Open("alt_addr=127.0.0.1:" + closed.getLocalPort(), "addr=127.0.0.1:" + pending.getLocalPort());
		assertTrue(Shows(applet, "Failed to connect to the camera.", Color.BLACK, 0));
		for (int round = 0; round < 2; round++)
		{
			Socket attempt = pending.accept();
			attempt.setSoTimeout(2000);
			// A timeout would throw SocketTimeoutException, which is not a SocketException, so
			// only a reset from the viewer's abort passes.
			assertThrows(SocketException.class, attempt.getInputStream()::readAllBytes); // reset, not timed out
		}
	}

	@Test
	void ClosedStreamReconnectsThenGivesUp() throws Exception
	{
		VideoViewer applet = Open();
		assertTrue(Until(applet::IsConnected));
		int port = m_Camera.m_Server.getLocalPort();
		m_Camera.Close();
		// The same port, so the viewer's reconnect to its old address reaches the new camera;
		// Close has freed it.
		m_Camera = new CameraServer(port, "admin", "secret", "MAC1", "S1", 2);
		m_Camera.start();
		assertTrue(Logged("Connection was closed by the camera"));
		assertTrue(Until(applet::IsConnected));

		// A camera that answers and closes every stream before the first frame.
		ServerSocket closing = new ServerSocket(0);
		new Thread(() ->
		{
			while (true)
			{
				try (Socket socket = closing.accept())
				{
					// The request is read before answering, so the reply follows it; no frame ever
					// comes.
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				}
				catch(Exception ex)
				{
				}
			}
		}).start();
		applet = Open("addr=127.0.0.1:" + closing.getLocalPort());
		assertTrue(Logged("Too many retries. Bailing out."));
		assertTrue(Shows(applet, "Failed to connect to the camera.", Color.BLACK, 0));
	}

	@Test
	void ProxyMessagesStopTheViewer() throws Exception
	{
		// The proxy checks the mac first, so mac=OTHER gets the connection_timeout message.
		VideoViewer applet = Open("addr=" + Silent(), "alt_addr=" + Silent(), "usevpn=true", "vpnproxyserver=" + Addr(), "mac=OTHER");
		assertTrue(Logged("2010ADCMSG2010:connection_timeout"));
		assertTrue(Shows(applet, "Failed to connect.", Color.BLACK, 0));
		applet = Open("addr=" + Silent(), "alt_addr=" + Silent(), "usevpn=true", "vpnproxyserver=" + Addr(), "sessionid=OLD");
		assertTrue(Shows(applet, "Your session has expired.", Color.BLACK, 0));
		assertFalse(applet.IsConnected());
	}

	@Test
	void ResolutionFollowsTheModelAndSetResolution() throws Exception
	{
		VideoViewer applet = Open("model=ADC-VS120", "query=/mjpeg.cgi?Resolution=352x240");
		// ADC-VS120 asks for 352x240 by the token CIF.
		assertTrue(Logged("camera: GET /mjpeg.cgi?Resolution=CIF "));
		assertTrue(Until(applet::IsConnected));
		applet.SetResolution("704x480");
		assertTrue(Logged("camera: GET /mjpeg.cgi?Resolution=4CIF "));
		assertTrue(Logged("page: AppletIsResized(7, 704x480)"));
		assertEquals("704x480", applet.Resolution());
		// 704x480 plus a 15-pixel border on each side: 704 + 30 = 734 and 480 + 30 = 510.
		assertEquals(734, applet.GetWidth());
		assertEquals(510, applet.GetHeight());
		assertTrue(applet.ShowBorders());
	}

	@Test
	void LgTokenBorderlessAnd160x120Workaround() throws Exception
	{
		VideoViewer applet = Open("model=2GIG-HD100", "query=/mjpeg.cgi?Resolution=704x480", "border=false");
		assertTrue(Logged("camera: GET /mjpeg.cgi?Resolution=RESOLUTION_FULL_D1 "));
		assertTrue(Until(applet::IsConnected));
		assertFalse(applet.ShowBorders());
		// Without the border the width is the frame's own 704.
		assertEquals(704, applet.GetWidth());

		applet = Open("query=/mjpeg.cgi?Resolution=160x120");
		assertTrue(Until(applet::IsConnected));
		// The camera answers 160x120 with the nearest size it has, 176x144, and the viewer adopts
		// it: 176 + 30 = 206, 144 + 30 = 174.
		assertEquals("176x144", applet.Resolution());
		assertEquals(206, applet.GetWidth());
		assertEquals(174, applet.GetHeight());
	}

	@Test
	void GetJpgSavesTheNextFrame() throws Exception
	{
		VideoViewer applet = Open();
		assertTrue(Until(applet::IsConnected));
		// GetJpg waits on its file dialog, so it runs on its own thread while this one fills the
		// dialog in.
		Thread dialog = new Thread(applet::GetJpg);
		dialog.start();
		File file = new File("target/snapshot-test.jpg");
		file.delete();
		assertTrue(Until(() -> Stream.of(Window.getWindows()).anyMatch(w -> w instanceof FileDialog && w.isVisible())));
		for (Window window : Window.getWindows())
		{
			if (window instanceof FileDialog && window.isVisible())
			{
				((FileDialog)window).setDirectory(file.getParentFile().getAbsolutePath() + File.separator);
				((FileDialog)window).setFile(file.getName());
				// Hiding the dialog returns control to GetJpg with the directory and file set
				// above.
				window.setVisible(false);
			}
		}
		dialog.join(5000);
		assertTrue(Until(() -> applet.IsJpgSaved() && file.length() > 0));
		// 320 is the width of the default query's frames.
		assertEquals(320, ImageIO.read(file).getWidth());
	}

	@Test
	void MotionWindowsAreSetReadEditedDraggedAndDrawn() throws Exception
	{
		VideoViewer applet = Open("vmd_mode=true");
		assertTrue(Until(applet::IsConnected));
		applet.SetVMDWinN(1, 10, 20, 100, 50);
		assertTrue(applet.IsVMDWinDefinedN(1));
		assertFalse(applet.IsVMDWinDefinedN(2));
		assertEquals("10 20 100 50", applet.GetVMDwinParamN(1, 1) + " " + applet.GetVMDwinParamN(1, 2) + " " + applet.GetVMDwinParamN(1, 3) + " " + applet.GetVMDwinParamN(1, 4));
		applet.EditVMDWinN(1);
		assertEquals("10 20 100 50", Selected(applet));
		Mouse(applet, MouseEvent.MOUSE_PRESSED, 50, 50);
		Mouse(applet, MouseEvent.MOUSE_DRAGGED, 150, 100);
		assertEquals("35 42 100 60", Selected(applet)); // y scaled by 240 / 200 on megapixel models
		applet.SetVMDWin(5, 6, 70, 80);
		assertEquals("5 6 70 80", Selected(applet));
		applet.SetVMDWinN(3, 300, 0, 100, 50);
		// A window at x 300 on a 320-wide frame keeps 320 - 300 = 20 pixels.
		assertEquals("20", applet.GetVMDwinParamN(3, 3)); // cut at the frame's edge

		applet.SetVMDWinN(2, 100, 120, 80, 48);
		assertEquals(Color.BLUE, Pixel(applet, 116, 125));
		// Window 1, being edited, is drawn green while window 2 is drawn blue.
		assertEquals(Color.GREEN, Pixel(applet, 22, 50)); // the window being edited
	}

	private static String Selected(VideoViewer applet)
	{
		return applet.GetVMDwindowParam(1) + " " + applet.GetVMDwindowParam(2) + " " + applet.GetVMDwindowParam(3) + " " + applet.GetVMDwindowParam(4);
	}

	@Test
	void MotionWindowTransformsOfVideoServerAndLg() throws Exception
	{
		VideoViewer applet = Open("model=ADC-VS120", "query=/mjpeg.cgi?Resolution=352x240");
		assertTrue(Until(applet::IsConnected));
		applet.SetVMDWinN(1, 10, 10, 104, 50);
		assertEquals("10 104", applet.GetVMDwinParamN(1, 1) + " " + applet.GetVMDwinParamN(1, 3));
		applet = Open("model=2GIG-HD100", "query=/mjpeg.cgi?Resolution=352x240");
		assertTrue(Until(applet::IsConnected));
		applet.SetVMDWinN(1, 300, 100, 100, 50);
		// x 300 on a 352-wide grid leaves 352 - 300 = 52; y stays 100.
		assertEquals("52 100", applet.GetVMDwinParamN(1, 3) + " " + applet.GetVMDwinParamN(1, 2)); // a 352-wide grid
	}

	@Test
	void MotionTurnsBackgroundAndWindowsOrange() throws Exception
	{
		// Set before Open, so the first frames already carry motion in window 2, which is defined
		// below.
		m_Camera.SetMotion("motion 2");
		VideoViewer applet = Open("vmd_mode=true");
		applet.SetVMDWinN(2, 100, 120, 80, 48);
		assertTrue(Until(() -> applet.getBackground().equals(ORANGE)));
		assertEquals(ORANGE, Pixel(applet, 116, 125));
		m_Camera.SetMotion("motion off");
		assertTrue(Until(() -> applet.getBackground().equals(new Color(238, 238, 238))));

		// Any motion adds the EVENT=MD part header that the LG model reads.
		m_Camera.SetMotion("motion 1");
		VideoViewer lgApplet = Open("vmd_mode=true", "model=2GIG-HD100", "query=/mjpeg.cgi?Resolution=352x240");
		assertTrue(Until(() -> lgApplet.getBackground().equals(ORANGE)));
	}

	@Test
	void PanTiltShowsTipAndCentersOnClick() throws Exception
	{
		VideoViewer applet = Open("pantilt=true");
		assertTrue(Until(applet::IsConnected));
		Mouse(applet, MouseEvent.MOUSE_MOVED, 100, 80);
		assertTrue(Until(() -> applet.getComponent(0).isVisible()));
		assertEquals("Click to center", ((Label)applet.getComponent(0)).getText());
		Mouse(applet, MouseEvent.MOUSE_PRESSED, 100, 80);
		// The click at (100, 80) less the 15-pixel border gives (85, 65) in the video.
		assertTrue(Logged("page: CenterImageAtXY(MAC1, 320x240, 85, 65)"));
	}

	@Test
	void StopShowsReloadIconAndRestartReconnects() throws Exception
	{
		VideoViewer applet = Open();
		assertTrue(Until(applet::IsConnected));
		applet.stop();
		assertTrue(Until(() -> !applet.IsConnected()));
		applet.ShowMessage("Stopped by the page");
		// The message is drawn into the video frame, so it is offset by the border.
		assertTrue(Shows(applet, "Stopped by the page", Color.BLACK, 15));
		// The click lands on the reload icon, which asks the page to restart every viewer.
		Mouse(applet, MouseEvent.MOUSE_CLICKED, 175, 135);
		assertTrue(Logged("page: RestartAllViewers()"));
		applet.Restart("/mjpeg.cgi?Resolution=640x480");
		assertTrue(Logged("camera: GET /mjpeg.cgi?Resolution=640x480 "));
		assertTrue(Until(applet::IsConnected));
		// Once frames of the new size are shown, no message (black text) is painted over them.
		assertTrue(Until(() ->
		{
			BufferedImage shown = Paint(applet);
			for (int x = 20; x < 330; x++)
			{
				for (int y = 20; y < 250; y++)
				{
					Color pixel = new Color(shown.getRGB(x, y));
					// The camera's frames sum to at least 40 + 60 + 90 = 190, so a sum under 30
					// can only be black message text.
					if (pixel.getRed() + pixel.getGreen() + pixel.getBlue() < 30)
						return false;
				}
			}
			return true;
		}));
	}

	@Test
	void PrivacyModeShowsTheModelsMessageButNotOnVideoServers() throws Exception
	{
		VideoViewer applet = Open("in_privacy_mode=true");
		assertTrue(Shows(applet, "Camera is in privacy mode. Press and", Color.WHITE, 15));
		applet = Open("model=ADC-V410", "in_privacy_mode=true");
		// This model's message has two spaces before "Press".
		assertTrue(Shows(applet, "Camera is in privacy mode.  Press", Color.WHITE, 15));
		applet = Open("model=ADC-VS120");
		assertTrue(Until(applet::IsConnected));
		applet.SetPrivacyMode(true);
		// Video servers print nothing for privacy mode.
		assertFalse(m_Out.indexOf("PRIVACY MODE ON", m_nOutStart) >= 0);
	}

	@Test
	void ProtectedModeNeitherConnectsNorShowsVideo() throws Exception
	{
		VideoViewer applet = Open("protected_mode=true");
		assertTrue(Shows(applet, "You don't have permission", Color.BLACK, 0));
		// Time for a request to go out, if the viewer made one.
		Thread.sleep(1000);
		assertFalse(m_Out.indexOf("camera: GET", m_nOutStart) >= 0);
		assertEquals(1, applet.GetWidth());
	}

	@Test
	void LanguageParamPicksTheBundle() throws Exception
	{
		VideoViewer applet = Open("language=3082", "addr=" + Silent());
		assertTrue(Logged("Locale ID = es_ES"));
		assertTrue(Shows(applet, "Conectando...", Color.BLACK, 0));
	}

	@Test
	void MessagesFallBackToEnglish() throws Exception
	{
		// SetLanguage returns the locale's name, and only 3082 loads the Spanish bundle.
		assertEquals("es_ES", Messages.SetLanguage(3082));
		assertEquals("Conectando...", Messages.getString("VideoViewer.3", "Connecting..."));
		// getString returns the default text whenever the bundle lookup throws.
		assertEquals("Connection was closed by the camera.", Messages.getString("VideoViewer.6", "Connection was closed by the camera."));
		// Any other id, here 1049, keeps English.
		assertEquals("en_US", Messages.SetLanguage(1049));
		assertEquals("Connecting...", Messages.getString("VideoViewer.3", "Connecting..."));
	}

	@Test
	void MakeNamesLgOnlyForItsModel() throws Exception
	{
		Open();
		// The page reports the make through its Call hook.
		assertEquals("ExampleMake", m_Page.Call("Make"));
		Open("model=2GIG-HD100");
		assertEquals("LG", m_Page.Call("Make"));
	}

	@Test
	void TriggerRecordingSendsTheCommandAfterTheNextFrame() throws Exception
	{
		VideoViewer applet = Open();
		assertTrue(Until(applet::IsConnected));
		applet.TriggerRecording("/trigger_recording.cgi");
		assertTrue(Until(() -> String.valueOf(applet.GetLastCmdResult()).startsWith("Recording triggered")));
		// Without the VPN the command goes straight to the camera's path.
		assertTrue(Logged("camera: GET /trigger_recording.cgi "));
	}
}
