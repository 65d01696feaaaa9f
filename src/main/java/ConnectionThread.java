import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

// One attempt to open the camera's video stream (started by Connect()), or the connection that
// sends camera commands.
public class ConnectionThread extends Thread
{
	// The status of an attempt that got no answer: no address, refused or timed out.
	static final int NO_ANSWER = 1;
	public static PoolingHttpClientConnectionManager m_ConnectionManager = new PoolingHttpClientConnectionManager();
	private static CloseableHttpClient m_Client = HttpClients.custom().setConnectionManager(m_ConnectionManager).disableAutomaticRetries().build();

	public String m_Addr;
	public boolean m_bUseVPN;
	public boolean m_bAuthorize = true;
	public volatile int StatusCode = 0;
	public String StatusText = ""; //$NON-NLS-1$
	private String m_strQuery;
	private String m_strLogin;
	private String m_strPwd;
	private int m_nTimeout;
	private String m_strMac;
	private String m_SessionId;
	private String m_strCommand = ""; //$NON-NLS-1$
	private String m_strReply;
	private final HttpGet m_Get = new HttpGet();
	private volatile CloseableHttpResponse m_Response;
	private InputStream m_Stream;
	private volatile boolean m_bAborted = false;
	private volatile boolean m_bReleased = false;

	public ConnectionThread(String addr, String query, String login, String pwd, int timeoutMs, String mac, boolean useVPN, String sessionId, boolean isLG)
	{
		m_Addr = addr;
		m_strQuery = query;
		m_strLogin = login;
		m_strPwd = pwd;
		m_nTimeout = timeoutMs;
		m_strMac = mac;
		m_bUseVPN = useVPN;
		m_SessionId = sessionId;
	}

	public ConnectionThread(ConnectionThread ct)
	{
		this(ct.m_Addr, "", ct.m_strLogin, ct.m_strPwd, ct.m_nTimeout, ct.m_strMac, ct.m_bUseVPN, ct.m_SessionId, false); //$NON-NLS-1$
	}

	public void run()
	{
		try
		{
			if (m_Addr == null || m_Addr.length() == 0)
				throw new Exception("No address"); //$NON-NLS-1$
			// The VPN proxy finds the camera by its mac and checks the session id.
			Prepare(m_Get, GetAddr() + m_strQuery + (m_bUseVPN ? "?" + Ids() : "")); //$NON-NLS-1$ //$NON-NLS-2$
			m_Response = m_Client.execute(m_Get);
			StatusCode = m_Response.getStatusLine().getStatusCode();
			if (StatusCode != 200)
				ReleaseConnection();
		}
		catch(Exception ex)
		{
			DbgMsg(m_Addr + " " + ex.toString()); //$NON-NLS-1$
			StatusCode = NO_ANSWER;
		}
	}

	private String Ids()
	{
		return "mac=" + Encode(m_strMac) + "&sessionid=" + Encode(m_SessionId); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String Encode(String value)
	{
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}

	private void Prepare(HttpGet get, String url)
	{
		get.setURI(URI.create(url));
		get.setConfig(RequestConfig.custom().setConnectTimeout(m_nTimeout).setConnectionRequestTimeout(m_nTimeout).setSocketTimeout(m_nTimeout).build());
		if (m_bAuthorize)
			get.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((m_strLogin + ":" + m_strPwd).getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public String GetAddr()
	{
		return (m_Addr != null && m_Addr.contains("://")) ? m_Addr : "http://" + m_Addr; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean Connected()
	{
		return StatusCode == 200 && !m_bAborted && !m_bReleased;
	}

	// mark/reset is supported, so FindVMD can read ahead and rewind.
	public InputStream GetStream()
	{
		try
		{
			if (m_Stream == null)
				m_Stream = new BufferedInputStream(m_Response.getEntity().getContent());
		}
		catch(Exception ex)
		{
			DbgMsg(m_Addr + " " + ex.toString()); //$NON-NLS-1$
		}
		return m_Stream;
	}

	// Also shuts the connection, which unblocks a read of the stream.
	public void Abort()
	{
		m_bAborted = true;
		m_Get.abort();
	}

	public void ReleaseConnection()
	{
		m_bReleased = true;
		try
		{
			if (m_Response != null)
				m_Response.close();
		}
		catch(Exception ex)
		{
		}
	}

	public String GetStatusMsg()
	{
		if (StatusCode == 503)
			return Messages.getString("VideoViewer.11", "Try again later - camera has reached maximum number of viewers."); //$NON-NLS-1$
		if (StatusCode == 200)
			return ""; //$NON-NLS-1$
		return Messages.getString("VideoViewer.4", "Failed to connect."); //$NON-NLS-1$
	}

	// Sets what the next GetURL sends to the VPN proxy's command handler.
	public void Command(String cmdId, String p1, String p2, String p3)
	{
		m_strCommand = "?" + Ids() + "&cmd=" + Encode(cmdId) + "&p1=" + Encode(p1) + "&p2=" + Encode(p2) + "&p3=" + Encode(p3); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	// Sends the request and keeps the reply for ReadString.
	public void GetURL(String url)
	{
		m_strReply = null;
		HttpGet get = new HttpGet();
		try
		{
			Prepare(get, url + m_strCommand);
			m_strCommand = ""; //$NON-NLS-1$
			try (CloseableHttpResponse response = m_Client.execute(get))
			{
				m_strReply = EntityUtils.toString(response.getEntity());
			}
		}
		catch(Exception ex)
		{
			DbgMsg(url + " " + ex.toString()); //$NON-NLS-1$
			m_strReply = ""; //$NON-NLS-1$
		}
	}

	private void DbgMsg(String Msg)
	{
		System.out.println("ConnectionThread " + Msg); //$NON-NLS-1$
	}

	public String ReadString()
	{
		return m_strReply;
	}
}
