/*
 * Stand-in for the IP camera and for the VPN proxy that relays to it, on one port, with plain
 * sockets. Arguments: port login password mac sessionid [viewer limit, 2 by default].
 * - /mjpeg.cgi?Resolution=...: the live MJPEG stream (Basic authorization), a few frames a second.
 * - /trigger_recording.cgi: the recording trigger (Basic authorization).
 * - /Video/ProxyLiveVideo.ashx and /Video/ProxyCamControl.ashx?cmd=TriggerRecording: the proxy's
 *   stream and command, for this camera's mac and session id.
 * Lines on standard input switch motion in windows 1 to 3: "motion 1 3", "motion off".
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

public class CameraServer extends Thread
{
	// The model tokens VideoViewer.GetCameraResolution() sends, with their sizes.
	private static final String[] TOKENS = {"D1", "720x480", "4CIF", "704x480", "CIF", "352x240", "QCIF", "176x120", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"RESOLUTION_720P", "1280x720", "RESOLUTION_FULL_D1", "704x480", "RESOLUTION_FULL_CIF", "352x240", "RESOLUTION_QUAD_CIF", "176x112"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	// The sizes a "WxH" request gets: the nearest of these.
	private static final int[][] SIZES = {{176, 144}, {320, 240}, {640, 480}, {352, 240}, {704, 480}, {720, 480}, {1280, 720}};
	final ServerSocket m_Server;
	private final String m_strLogin;
	private final String m_strPwd;
	private final String m_strMac;
	private final String m_SessionId;
	private final int m_nMaxViewers;
	private int m_nViewers = 0;
	private volatile int m_nMotion = 0; // bit 0 for window 1, bit 1 for window 2, bit 2 for window 3
	private final Set<Socket> m_Sockets = new HashSet<Socket>();

	public CameraServer(int port, String login, String pwd, String mac, String sessionId, int maxViewers) throws Exception
	{
		m_Server = new ServerSocket(port);
		m_strLogin = login;
		m_strPwd = pwd;
		m_strMac = mac;
		m_SessionId = sessionId;
		m_nMaxViewers = maxViewers;
	}

	public static void main(String[] args) throws Exception
	{
		CameraServer camera = new CameraServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], (args.length > 5) ? Integer.parseInt(args[5]) : 2);
		camera.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
			camera.SetMotion(line);
	}

	public void SetMotion(String line)
	{
		int motion = 0;
		for (String word : line.trim().split(" +")) //$NON-NLS-1$
		{
			if (word.matches("[123]")) //$NON-NLS-1$
				motion |= 1 << (Integer.parseInt(word) - 1);
		}
		m_nMotion = motion;
		System.out.println("camera: " + line); //$NON-NLS-1$
	}

	public void run()
	{
		try
		{
			while (true)
			{
				Socket socket = m_Server.accept();
				synchronized (m_Sockets)
				{
					m_Sockets.add(socket);
				}
				new Thread(() -> Serve(socket)).start();
			}
		}
		catch(Exception ex)
		{
		}
	}

	// Stops serving: the port and every open connection close.
	public void Close() throws Exception
	{
		m_Server.close();
		join(); // the port is free once accept() has returned
		synchronized (m_Sockets)
		{
			for (Socket socket : m_Sockets)
				socket.close();
		}
	}

	private void Serve(Socket socket)
	{
		try (socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			String auth = ""; //$NON-NLS-1$
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
			{
				if (line.toLowerCase().startsWith("authorization:")) //$NON-NLS-1$
					auth = line.substring(14).trim();
			}
			System.out.println("camera: " + request); //$NON-NLS-1$
			String uri = request.split(" ")[1]; //$NON-NLS-1$
			String path = uri.split("\\?")[0]; //$NON-NLS-1$
			String query = uri.substring(path.length());
			OutputStream out = socket.getOutputStream();
			if (path.startsWith("/Video/Proxy")) //$NON-NLS-1$
			{
				if (!m_strMac.equals(Param(query, "mac"))) //$NON-NLS-1$
					Answer(out, "200 OK", "2010ADCMSG2010:connection_timeout"); //$NON-NLS-1$ //$NON-NLS-2$
				else if (!m_SessionId.equals(Param(query, "sessionid"))) //$NON-NLS-1$
					Answer(out, "200 OK", "2010ADCMSG2010:Your session has expired. Please log in again."); //$NON-NLS-1$ //$NON-NLS-2$
				else if (path.equals("/Video/ProxyLiveVideo.ashx")) //$NON-NLS-1$
					Stream(out, query);
				else if (path.equals("/Video/ProxyCamControl.ashx") && "TriggerRecording".equals(Param(query, "cmd"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Answer(out, "200 OK", TriggerRecording()); //$NON-NLS-1$
				else
					Answer(out, "404 Not Found", "Not found"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else if (!auth.equals("Basic " + Base64.getEncoder().encodeToString((m_strLogin + ":" + m_strPwd).getBytes(StandardCharsets.UTF_8)))) //$NON-NLS-1$ //$NON-NLS-2$
				Answer(out, "401 Unauthorized", "Wrong login or password"); //$NON-NLS-1$ //$NON-NLS-2$
			else if (path.equals("/mjpeg.cgi")) //$NON-NLS-1$
				Stream(out, query);
			else if (path.equals("/trigger_recording.cgi")) //$NON-NLS-1$
				Answer(out, "200 OK", TriggerRecording()); //$NON-NLS-1$
			else
				Answer(out, "404 Not Found", "Not found"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch(Exception ex)
		{
		}
		synchronized (m_Sockets)
		{
			m_Sockets.remove(socket);
		}
	}

	private static String Param(String query, String name)
	{
		for (String pair : query.replace("?", "").split("&")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			if (pair.startsWith(name + "=")) //$NON-NLS-1$
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	private static void Answer(OutputStream out, String status, String text) throws Exception
	{
		out.write(("HTTP/1.0 " + status + "\r\nConnection: close\r\nContent-Type: text/plain\r\n\r\n" + text).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		out.flush();
	}

	private String TriggerRecording()
	{
		String result = "Recording triggered at " + new Date(); //$NON-NLS-1$
		System.out.println("camera: " + result); //$NON-NLS-1$
		return result;
	}

	private void Stream(OutputStream out, String query) throws Exception
	{
		synchronized (this)
		{
			if (m_nViewers >= m_nMaxViewers)
			{
				Answer(out, "503 Service Unavailable", "Too many viewers"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			m_nViewers++;
		}
		try
		{
			int[] size = Size(Param(query, "Resolution")); //$NON-NLS-1$
			out.write("HTTP/1.0 200 OK\r\nConnection: close\r\nContent-Type: multipart/x-mixed-replace;boundary=myboundary\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
			for (int frame = 1; ; frame++)
			{
				int motion = m_nMotion;
				byte[] jpg = Frame(size[0], size[1], frame, motion);
				// The LG form of the motion alarm is a part header.
				String header = "--myboundary\r\nContent-Type: image/jpeg\r\n" + ((motion != 0) ? "EVENT=MD\r\n" : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "Content-Length: " + jpg.length + "\r\n\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
				out.write(header.getBytes(StandardCharsets.ISO_8859_1));
				out.write(jpg);
				out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
				out.flush();
				Thread.sleep(200);
			}
		}
		finally
		{
			synchronized (this)
			{
				m_nViewers--;
			}
		}
	}

	// A model token or a size it names is served as such; another "WxH" gets the nearest of SIZES
	// (160x120 gets 176x144).
	private static int[] Size(String resolution)
	{
		String res = (resolution == null) ? "320x240" : resolution; //$NON-NLS-1$
		for (int i = 0; i < TOKENS.length; i += 2)
		{
			if (TOKENS[i].equals(res))
				res = TOKENS[i + 1];
		}
		String[] wh = res.matches("\\d+x\\d+") ? res.split("x") : new String[] {"320", "240"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		int w = Integer.parseInt(wh[0]);
		int h = Integer.parseInt(wh[1]);
		int[] best = SIZES[0];
		for (int[] size : SIZES)
		{
			if (Math.abs(size[0] - w) + Math.abs(size[1] - h) < Math.abs(best[0] - w) + Math.abs(best[1] - h))
				best = size;
		}
		return Arrays.asList(TOKENS).contains(res) ? new int[] {w, h} : best;
	}

	/*
	 * A JPEG showing the frame number and the time. Right after its SOI marker it carries the
	 * APP2 block that VideoViewer.FindVMD() reads: 11 bytes it skips, a byte 2 and a block of
	 * length 1, a byte 1 and 20 bytes it skips, the data length 6, then the bytes of windows 1 to
	 * 3, 5 bytes apart, with the trigger bits of the windows in motion.
	 */
	private static byte[] Frame(int w, int h, int frame, int motion) throws Exception
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(40, 60 + frame % 100, 90));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.drawString("Frame " + frame + "  " + new Date(), 10, h / 2); //$NON-NLS-1$ //$NON-NLS-2$
		g.dispose();
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpg); //$NON-NLS-1$
		byte[] app2 = new byte[50];
		app2[0] = (byte)0xFF;
		app2[1] = (byte)0xE2;
		app2[3] = 48; // segment length
		app2[13] = 2;
		app2[14] = 1;
		app2[15] = 1;
		app2[36] = 6;
		app2[37] = (byte)(((motion & 1) != 0) ? 0xC0 : 0);
		app2[43] = (byte)(((motion & 2) != 0) ? 0x60 : 0);
		app2[49] = (byte)(((motion & 4) != 0) ? 0x30 : 0);
		byte[] bytes = jpg.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bytes, 0, 2);
		out.write(app2);
		out.write(bytes, 2, bytes.length - 2);
		return out.toByteArray();
	}
}
