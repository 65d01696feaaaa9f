/*
 * Shows a live camera stream inside a browser applet and lets page script control it. start()
 * reads the applet parameters and launches a worker thread. The worker's run() calls Connect(),
 * which tries the alternate, main and optional proxy addresses in turn and keeps the first that
 * answers. It then splits the multipart response at "--myboundary", decodes each part with ImageIO
 * into m_BuffImg and repaints. paint() draws that image with a border, status text and motion
 * detection rectangles. Page-facing methods such as SetResolution, Restart, SetVMDWinN and
 * TriggerRecording reach the worker only through fields, so m_bStopped, m_nResized and m_strQuery
 * are shared across threads.
 */
import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

public class VideoViewer extends Applet implements Runnable, MouseListener, MouseMotionListener
{ 
	/**
	 * Thin stroke for the stored motion windows that are not being edited; DrawVMDframes switches
	 * between this and the wide stroke.
	 */
	static final BasicStroke m_narrowStroke = new BasicStroke(2.0f);
	static final BasicStroke m_wideStroke = new BasicStroke(4.0f);
	/**
	 * Border in pixels. paint uses it only when m_bBorder is true, but FixCoords and IsClickInPic
	 * subtract it either way.
	 */
	static final int m_nBorderWidth = 15;
	/**
	 * run() keeps looping only while the current thread is this one, so clearing or replacing the
	 * reference ends the old worker's loop.
	 */
	private Thread m_MainThread;
	private String m_strMsg = ""; // to show connecting, connect failed and other messages
	/**
	 * Latest decoded frame, written by the worker and read by paint, the mouse handlers and the
	 * size getters; null makes paint draw the empty placeholder box.
	 */
	private BufferedImage m_BuffImg; 
	/**
	 * Drawn centred and clickable only when the viewer is stopped without a connection failure.
	 */
	private Image m_ImgReload;

	/**
	 * Size reported by GetWidth and GetHeight while no frame exists; paint and SetResolution keep
	 * it updated.
	 */
	private int m_nCurrWidth;
	private int m_nCurrHeight;
	
	/**
	 * Frame width last accepted by CheckImgResolution; setting it to 0, as Restart and
	 * SetResolution do, forces the size check to run again on the next frame.
	 */
	private int m_nWidth;
	private int m_nHeight;
	private Date m_dtCmdSent; 
	private InputStream m_VideoStream;
	/**
	 * Request path carrying "Resolution=WxH&..."; GetResolutionStr parses it, and SetResolution
	 * and CheckImgResolution rewrite it.
	 */
	private String m_strQuery;
	private String m_strAddr;
	private String m_strAltAddr;
	private String m_strLogin;
	private String m_strPwd;
	private String m_strModel;
	private String m_strMac;
	/**
	 * Address of the proxy used for the third connection attempt when m_bUseVPN is set.
	 */
	private String m_VPNproxyServer;
	private String m_SessionId;
	private boolean m_bBorder;
	private boolean m_bIsPT;
	private boolean m_bVMDmode;
	private boolean m_bProtectedMode;
	private boolean m_bUseVPN;
	/**
	 * Passed back to the page with AppletIsResized so the page can tell which applet changed size.
	 */
	private String m_applet_id;
	private String m_Channel;
	/**
	 * Set to "local", "public" or "vpnIp" when the matching attempt in Connect returns 200;
	 * GetIpConnection hands it to the page.
	 */
	private String m_connectedOver = "";
	/**
	 * Requested size as "WxH"; paint and GetHeight split it at 'x', and CheckImgResolution looks
	 * for the decoded width inside it.
	 */
	private String m_strResolution;
	/**
	 * Command path queued by TriggerRecording; an empty string means nothing is pending, and run()
	 * sends it after the next frame.
	 */
	private String m_strSendCommand;
	/**
	 * Connection whose stream is being read; CheckThread picks it from the attempts that Connect
	 * makes.
	 */
	private ConnectionThread m_CT;
	/**
	 * Separate connection for commands, built from m_CT on the first SendCommand and dropped by
	 * Disconnect.
	 */
	private ConnectionThread m_ControlThread;
	private int m_nResized; // 0 - not resized, 1 - resizing, 2 - resized
	public String StatusText;
	/**
	 * Makes paint switch the background to m_ColorVMD; set by FindVMD, or from an EVENT=MD header
	 * for IsLG cameras.
	 */
	private boolean m_bVMDtriggered;
	
	/**
	 * Per-window trigger flags filled by FindVMD; DrawVMDframes draws a window in m_ColorVMD while
	 * its flag is set.
	 */
	private boolean m_bVMD0Triggered = false;
	private boolean m_bVMD1Triggered = false;
	private boolean m_bVMD2Triggered = false;
	
	/**
	 * Corners of the rectangle being edited, in image pixels with the border removed; they can be
	 * in any order, since readers take the min and max.
	 */
	private int m_Pt1X = 0; // client coordinates
	private int m_Pt1Y = 0;
	private int m_Pt2X = 0;
	private int m_Pt2Y = 0;
	
	/**
	 * SetVMDMode saves the rectangle here when motion mode ends and restores it when motion mode
	 * starts again.
	 */
	private int m_Pt1Xs = 0; // Stored values of client coordinates
	private int m_Pt1Ys = 0;
	private int m_Pt2Xs = 0;
	private int m_Pt2Ys = 0;
	
	/**
	 * Stored motion windows 0..2 in viewer units, which SetVMDWinN derives from camera units
	 * through GetTransformX/Y; a zero width or height means the window is not defined.
	 */
	private int[] m_VMDX = new int[3]; // video coords
	private int[] m_VMDY = new int[3];
	private int[] m_VMDW = new int[3];
	private int[] m_VMDH = new int[3];
	/**
	 * GetJpg sets this with a target file, and the worker writes the next decoded frame there;
	 * m_bJpgSaved stays false until that write is attempted.
	 */
	private boolean m_bSaveJpg;
	private String m_strSaveFileName;
	private boolean m_bJpgSaved; 
	static final long serialVersionUID = 9182350331747737114L;
	private Color m_ColDefault;
	private Color m_ColorVMD;
	private Color m_ColorVMDselected;
	
	private Color m_TextColor;
	private Color m_FrameColor;
	private boolean m_bStopped;
	private boolean m_bFailedToConnect;
	/**
	 * Created on first use by ShowToolTip, then only moved, shown and hidden.
	 */
	private Label m_ToolTip = null;
	/**
	 * One-shot tooltip timer; StartTimer replaces it each time, because a cancelled Timer cannot
	 * schedule again.
	 */
	private Timer m_Timer = null;
	/**
	 * Incremented on each OnResizeTimer run and reset once the size settles or after more than
	 * three tries.
	 */
	private int m_nResizeTimerCount = 0;
	private Point m_ToolTipPoint = null;
	/**
	 * One-shot 100 ms repaint scheduled before connecting, so the "Connecting..." text gets drawn;
	 * it is cancelled once frames arrive.
	 */
	private Timer m_RepaintTimer = null;
	private boolean m_bPrivacyMode = false;
	private int m_EditingVMDwinN = 0; // index (0 - 2) of the motion detection window being edited
	/**
	 * Set first in destroy() so the exceptions caused by closing streams are not logged.
	 */
	private boolean m_bClosing = false;
	/**
	 * Cleared by SendCommand and filled on demand by GetLastCmdResult from the control
	 * connection's response.
	 */
	private String m_strLastResult;

	/**
	 * Selectors for GetIPToConnect and GetQuery.
	 */
	private static final int Main     	= 0;
	private static final int Alt  	 	= 1;
	private static final int VPN 		= 2;
	
	/**
	 * Fires once, after the delay given to StartTimer. It shows the tooltip at the point
	 * mouseMoved last stored, then cancels the timer so its thread ends.
	 */
	class OnTimer extends TimerTask
	{
		public void run()
		{
			if (m_ToolTipPoint != null) 
				ShowToolTip(true);
			StopTimer();
		}		
	}

	/**
	 * Reloads the current page into the same frame through the applet context.
	 */
	class OnReloadTimer extends TimerTask
	{
		public void run()
		{
			 getAppletContext().showDocument(getDocumentBase(), "_self");
		}
	
	}

	/**
	 * Counts checks. When the decoded width appears in m_strResolution it marks the size as
	 * settled; for example, width 704 against "704x480" sets m_nResized to 2. After more than
	 * three checks the counter resets.
	 */
	class OnResizeTimer extends TimerTask
	{
		public void run()
		{
			if (m_nResized == 2) 
				return;
			try{
				m_nResizeTimerCount++;
				if (m_strResolution.indexOf(Integer.toString(m_BuffImg.getWidth())) >= 0)
				{
					m_nResized = 2;
					m_nResizeTimerCount = 0;
					return;
				}
				if (m_nResizeTimerCount > 3) 
				{	
					DbgMsg("Too many resize retries. Aborting it."); //$NON-NLS-1$
					m_nResizeTimerCount = 0;
				}
			}
			catch(Exception ex)
			{
				DbgMsg("OnResizeTimer " + ex.toString());	 //$NON-NLS-1$
			}
		}		
	}

	/**
	 * Asks AWT for a repaint from the timer thread; the paint itself runs later on the event
	 * thread.
	 */
	class OnRepaintTimer extends TimerTask
	{
		public void run()
		{
			repaint();
		}		
	}

	/**
	 * Sets the colours and loads the reload image. m_bJpgSaved starts true so IsJpgSaved reports
	 * no snapshot pending.
	 */
	public void init() 
	{
		setBackground( Color.GRAY );
		addMouseListener(this);
		addMouseMotionListener(this);
		m_ImgReload = GetImage("refresh_video.gif");
		m_bSaveJpg = false;
		m_bJpgSaved = true;
		m_ColDefault = new Color(238, 238, 238);
		m_ColorVMD = new Color(255, 140, 85);
		m_ColorVMDselected = Color.green;
		m_FrameColor = new Color(211, 211, 211);
		m_TextColor = Color.black;
		m_dtCmdSent = new Date();
		m_CT = null;
	} 

	/**
	 * Clearing m_MainThread makes run() leave its loops. Disconnect closes the stream so a worker
	 * blocked in read() wakes up with an exception.
	 */
	public void destroy()
	{
		try{
			m_bClosing = true;
			m_MainThread = null;
			Disconnect();		
		}
		catch(Exception ex)
		{
		}
		DbgMsg("-------------- APPLET DESTROYED --------------");
	}
	

	/**
	 * Creates the label once and adds it at the end of the container; it moves to the stored point
	 * before its visibility is set.
	 */
	private void ShowToolTip(boolean Visible)
	{
		try
		{
			if (m_ToolTip == null)
			{
				m_ToolTip = new Label(Messages.getString("VideoViewer.2", "Click to center"), Label.CENTER); //$NON-NLS-1$
				m_ToolTip.setBackground(new Color(255, 255, 220));
				add(m_ToolTip, -1);
				validate();
			}
			if (m_ToolTipPoint != null)
				m_ToolTip.setLocation(m_ToolTipPoint);
			ShowHideToolTip(Visible);
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Exceptions from cancel are ignored; a null timer is skipped.
	 */
	private void StopTimer()
	{
		try{
			if (m_Timer != null) m_Timer.cancel();
		}
		catch(Exception ex)
		{
		}
	}

	private void StartTimer(int ms)
	{
		try
		{
			if (m_Timer != null) StopTimer(); 
		}
		catch(Exception ex)
		{
		}
		// Non-daemon timer thread; OnTimer cancels it after its single run.
		m_Timer = new Timer("ToolTipTimer",false); //$NON-NLS-1$
		m_Timer.schedule(new OnTimer(), ms);
	}

	private void ShowHideToolTip(boolean Show)
	{
		if (m_ToolTip != null)
		{
			m_ToolTip.setVisible(Show);
		}
	}
	
	/**
	 * Runs on each browser start. A boolean parameter counts as true when its value contains
	 * "true". A missing "border" defaults to true, the other flags to false, and "channel" to "0".
	 */
	public void start() 
	{
		setFont( new Font( getFont().getName(), Font.BOLD, 12 ) );

		m_nWidth = 0;
		m_nHeight = 0;
		m_strQuery = getParameter("query"); //$NON-NLS-1$
		m_strAddr = (getParameter("addr") == null) ? "" : getParameter("addr"); //$NON-NLS-1$ //$NON-NLS-2$
		m_strAltAddr = getParameter("alt_addr"); //$NON-NLS-1$
		m_strLogin = getParameter("login"); //$NON-NLS-1$
		m_strPwd = getParameter("pwd"); //$NON-NLS-1$
		m_strModel = getParameter("model"); //$NON-NLS-1$
		m_bBorder = (getParameter("border") == null) ? true : getParameter("border").indexOf("true")>=0; //$NON-NLS-1$ //$NON-NLS-2$
		m_bIsPT = (getParameter("pantilt") == null) ? false : getParameter("pantilt").indexOf("true")>=0; //$NON-NLS-1$ //$NON-NLS-2$
		m_bVMDmode = (getParameter("vmd_mode") == null) ? false : getParameter("vmd_mode").indexOf("true")>=0; //$NON-NLS-1$ //$NON-NLS-2$
		m_bProtectedMode = (getParameter("protected_mode") == null) ? false : getParameter("protected_mode").indexOf("true")>=0; //$NON-NLS-1$ //$NON-NLS-2$
		m_bUseVPN = (getParameter("usevpn") == null) ? false : getParameter("usevpn").indexOf("true")>=0; //$NON-NLS-1$ //$NON-NLS-2$
		m_strMac = getParameter("mac"); //$NON-NLS-1$
		m_VPNproxyServer = getParameter("vpnproxyserver"); //$NON-NLS-1$
		m_SessionId = getParameter("sessionid"); //$NON-NLS-1$

		m_applet_id = getParameter("applet_id"); //$NON-NLS-1$
		m_Channel = (getParameter("channel") == null) ? "0" : getParameter("channel"); //$NON-NLS-1$ //$NON-NLS-2$
		m_bPrivacyMode = (getParameter("in_privacy_mode") == null) ? false : getParameter("in_privacy_mode").indexOf("true")>=0; //$NON-NLS-1$ //$NON-NLS-2$

		String Lang = getParameter("language"); //$NON-NLS-1$
		try
		{
			// With no language parameter Lang is null; the exception from length() is caught below
			// and only logged.
			if (Lang.length() != 0)
			{
				int langId = Integer.parseInt(Lang);
				String outLang = Messages.SetLanguage(langId);
				DbgMsg("Locale ID = " + outLang); //$NON-NLS-1$
			}
		}
		catch(Exception ex)
		{
			DbgMsg("exception setting language " + ex.toString()); //$NON-NLS-1$
		}
		
		m_nResized = 0;
		m_nCurrWidth = 0;
		m_nCurrHeight = 0;
		m_strSendCommand = "";
		if (m_bProtectedMode)
			m_nCurrWidth = 1;
		// The 320x240 video area plus two 15-pixel borders gives 350x270.
		if (m_bBorder)
			resize(350, 270);
		else
			resize(320, 240);
		// Creates the tooltip early and hidden, so the pan-tilt mouse handlers have a label to
		// position.
		if (IsPT() && !IsVMDMode())
			ShowToolTip(false);

		try
		{
			// Tells the page the applet is up; a missing JSObject or a script error is only
			// logged.
			JSObject jso = JSObject.getWindow( this );
			if (jso != null)
			{
				jso.call("AppletIsLoaded",null); //$NON-NLS-1$
			}
			else
				DbgMsg("Failed to notify the page applet is loaded. Cant create JSObject"); //$NON-NLS-1$
		}
		catch(Exception ex)
		{
			DbgMsg("Failed to notify the page applet is loaded. Exception: (e5) " + ex.toString()); //$NON-NLS-1$
		}
		
		// Flags are reset before the new worker starts. A previous worker, if any, exits because
		// m_MainThread no longer refers to it.
		m_bStopped = false;
		m_bFailedToConnect = false;
		m_MainThread = new Thread( this );
		m_MainThread.start();
	}

	public synchronized void SetIsPT(boolean bIsPT)
	{
		DbgMsg("SetIsPT() " + bIsPT); //$NON-NLS-1$
		m_bIsPT = bIsPT;
	}

	protected synchronized boolean IsPT()
	{
		return m_bIsPT;
	}

	protected synchronized boolean IsVMDMode()
	{
		return m_bVMDmode;
	}

	/**
	 * mouseDragged moves m_Pt2X/Y in every mode. Saving when motion mode ends and restoring when
	 * it starts drops any drags made in between.
	 */
	public synchronized void SetVMDMode(boolean bVal)
	{
// 		m_bVMDmode to block/unblock mouse events
		DbgMsg("SetVMDMode() " + bVal); //$NON-NLS-1$
		if (m_bVMDmode && !bVal)
		{
			m_Pt1Xs = m_Pt1X;
			m_Pt1Ys = m_Pt1Y;
			m_Pt2Xs = m_Pt2X;
			m_Pt2Ys = m_Pt2Y;
		}
		else if (!m_bVMDmode && bVal)
		{
			m_Pt1X = m_Pt1Xs;
			m_Pt1Y = m_Pt1Ys;
			m_Pt2X = m_Pt2Xs;
			m_Pt2Y = m_Pt2Ys;
		}
		m_bVMDmode = bVal;
	}

	// Ind = 1, 2 or 3	
	// sets motion detection editing window to Ind 
	public void EditVMDWinN(int Ind)
	{
		DbgMsg("EditVMDWinN " + Integer.toString(Ind, 10)); //$NON-NLS-1$
		if (Ind > 0 && Ind < 4)
		{
			--Ind; // position in array starts at 0
			m_Pt1X = m_VMDX[Ind]; 
			m_Pt1Y = m_VMDY[Ind];
			m_Pt2X = m_Pt1X + m_VMDW[Ind];
			m_Pt2Y = m_Pt1Y + m_VMDH[Ind];
			m_EditingVMDwinN = Ind;
		}
		if (m_bProtectedMode)
			repaint();
	}
	
	// Returns true if the point is inside the picture area (inside the border)
	private boolean IsClickInPic(int x, int y)
	{
		int Left = m_nBorderWidth; 
		int Top = m_nBorderWidth;
		int Right = getWidth() - m_nBorderWidth;
		int Bottom = getHeight() - m_nBorderWidth;
		
		return (x > Left && x < Right && y > Top && y < Bottom);
	}
	
	/**
	 * Maps a component coordinate to image pixels and clamps it to [border, image size + border].
	 * With a 350-wide applet, a 640-wide image and a 15-pixel border, xTransform = 640 / 320 = 2,
	 * so x = 100 becomes (100 - 15) * 2 + 15 = 185. Callers subtract the border afterwards.
	 */
	private int FixCoords(int val, boolean isX)
	{
		float xTransform = 1.0f; 
		float yTransform = 1.0f;
		int maxW = getWidth();
		int maxH = getHeight();
		if (m_BuffImg != null)
		{
			xTransform = (float)m_BuffImg.getWidth() / (float)(getWidth() - 2*m_nBorderWidth);
			yTransform = (float)m_BuffImg.getHeight() / (float)(getHeight() - 2*m_nBorderWidth);
			maxW = m_BuffImg.getWidth();
			maxH = m_BuffImg.getHeight();
		}
		// The result lies between the border and the image size plus the border, so after callers
		// subtract the border a corner lies between 0 and the image width or height.
		if (isX)
			return Math.round(Math.max(Math.min((val - m_nBorderWidth)*xTransform + m_nBorderWidth, maxW + m_nBorderWidth), m_nBorderWidth));
		else 
		{
			return Math.round(Math.max(Math.min((val - m_nBorderWidth)*yTransform + m_nBorderWidth, maxH + m_nBorderWidth), m_nBorderWidth));
		}
	}

	/**
	 * In motion mode a press starts a zero-size rectangle at the press point, and mouseDragged
	 * then moves its second corner. In pan-tilt mode the click is sent to the page instead. The
	 * two branches exclude each other, so only one can run.
	 */
	public void mousePressed(MouseEvent me)
	{
		if (m_bProtectedMode)
			return;
		ShowHideToolTip(false);
		if (m_bStopped)
			return;
		Point pnt = me.getPoint();
		if (IsVMDMode() && !IsPT()) // editing motion detection areas
		{
			// assign current mouse coords:
			m_Pt1X = m_Pt2X = FixCoords(pnt.x, true) - m_nBorderWidth;
			m_Pt1Y = m_Pt2Y = FixCoords(pnt.y, false) - m_nBorderWidth;
		}
		if (IsPT() && !IsVMDMode()) // editing PTZ
		{
			if (IsClickInPic(pnt.x, pnt.y))
			{
				if (m_bBorder)
				{
					// Only the border offset is removed; the point stays in applet pixels and is
					// not scaled to image pixels, unlike the motion branch.
					pnt.x = pnt.x - m_nBorderWidth;
					pnt.y = pnt.y - m_nBorderWidth;
				}
				CenterView(pnt.x, pnt.y);
			}
		}
		me.consume();
	}
	
	public void mouseDragged(MouseEvent evt)
	{	
		if (m_bProtectedMode || m_bStopped)
			return;
		ShowHideToolTip(false);
		Point pnt = evt.getPoint();
		m_Pt2X = FixCoords(pnt.x, true) - m_nBorderWidth;
		m_Pt2Y = FixCoords(pnt.y, false) - m_nBorderWidth;
	}
	
	/**
	 * A tooltip that would pass the right edge is moved left by its width. It sits above the
	 * pointer unless that goes above 0, in which case it drops back down. Each move restarts the
	 * one-second timer, so the tooltip appears only after the pointer rests.
	 */
	public void mouseMoved(MouseEvent me) 
	{
		if (m_bProtectedMode) 
			return;
		if (!IsPT() || IsVMDMode())
			return;
		try
		{
			ShowHideToolTip(false);
			if (IsClickInPic(me.getX(), me.getY()) && m_ToolTip != null)
			{
				int X = me.getX();
				if (X + m_ToolTip.getWidth() > getWidth()) 
					X -= m_ToolTip.getWidth();
				int Y = me.getY() - m_ToolTip.getHeight();
				if (Y < 0) Y += m_ToolTip.getHeight();
				m_ToolTipPoint = new Point(X, Y);
				StartTimer(1000);
			}
			else
			{
				StopTimer();
				m_ToolTipPoint = null;
			}
		}
	    catch (Exception ex)
		{
			DbgMsg("Exception (e6) " + ex.toString());	 //$NON-NLS-1$
		}
	}
	
	public void mouseReleased(MouseEvent me) 
	{
		if (m_bProtectedMode)
			repaint(); // To keep the edited frames displayed 
		me.consume();
	}

	/**
	 * Uses the same centred bounds that paint uses to draw the reload image.
	 */
	private boolean IsClickInReloadPic(int x, int y)
	{
		int Left = (getWidth() - m_ImgReload.getWidth(this)) / 2; 
		int Top = (getHeight() - m_ImgReload.getHeight(this)) / 2;
		int Right = Left + m_ImgReload.getWidth(this);
		int Bottom = Top + m_ImgReload.getHeight(this);
		
		return (x > Left && x < Right && y > Top && y < Bottom);
	}
	
	/**
	 * A click on the reload image asks the page to restart every viewer, rather than restarting
	 * only this one; after a connection failure the image is not shown and clicks are ignored.
	 */
	public void mouseClicked(MouseEvent me) 
	{
		if (m_bProtectedMode) 
			return;
		if (m_bStopped && !m_bFailedToConnect)
		{
			if (IsClickInReloadPic(me.getX(), me.getY()))
			{
				me.consume();
				CallRestartAllViewers();
			}
		}
	}

	private void CallRestartAllViewers()
	{
		try
		{
			DbgMsg("Calling RestartAllViewers"); //$NON-NLS-1$
			JSObject jso = JSObject.getWindow( this );
			if (jso != null)
			{
				jso.call("RestartAllViewers"); //$NON-NLS-1$
			}
			else
				DbgMsg("Failed to call RestartAllViewers. Cant create JSObject"); //$NON-NLS-1$
		}
		catch(Exception ex)
		{
			DbgMsg(ex.toString());
		}			
	}
	
	public void mouseEntered(MouseEvent me) 
	{
		if (m_bProtectedMode) 
			return;
		if (IsPT() && !IsVMDMode())
			StartTimer(1000);
	}
	
	public void mouseExited(MouseEvent me) 
	{
		if (m_bProtectedMode) 
			return;
		ShowHideToolTip(false);
		StopTimer();
	}

	private void CenterView(int x, int y)
	{
		CallCenterImage(x, y);
	}

	private void CallCenterImage(int x, int y)
	{
		try
		{
			DbgMsg("Calling CenterImageAtXY(x, y)"); //$NON-NLS-1$
			JSObject jso = JSObject.getWindow( this ); 
			if (jso != null)
			{
				// Sends the camera identifier, the current resolution string and the
				// border-adjusted click point.
				jso.call("CenterImageAtXY",new Object[] { m_strMac, m_strResolution, x, y}); //$NON-NLS-1$ 
			}
			else
				DbgMsg("Failed to notify the page applet is loaded. Cant create JSObject"); //$NON-NLS-1$
		}
		catch(Exception ex)
		{
			DbgMsg(ex.toString());
		}			
	}

	/**
	 * The shorter overloads pass "" for the missing parameters.
	 */
	private void SendCommand(String Cmd, String cmdId)
	{
		SendCommand(Cmd, cmdId, "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}             
	
	private void SendCommand(String Cmd, String cmdId, String param1)
	{
		SendCommand(Cmd, cmdId, param1, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void SendCommand(String Cmd, String cmdId, String param1, String param2)
	{
		SendCommand(Cmd, cmdId, param1, param2, "");
	}
	
	/**
	 * Clears m_strLastResult so GetLastCmdResult reads the new response. Over the proxy the
	 * command id and parameters go through Command() to the proxy's control path; otherwise Cmd is
	 * appended to the camera address and requested directly.
	 */
	private void SendCommand(String Cmd, String cmdId, String param1, String param2, String param3)
	{
		m_strLastResult = ""; //$NON-NLS-1$
		if (m_ControlThread == null)
			m_ControlThread = new ConnectionThread(m_CT);
		if (m_ControlThread.m_bUseVPN)
		{
			m_ControlThread.m_bAuthorize = false;
			m_ControlThread.Command(cmdId, param1, param2, param3);
			m_ControlThread.GetURL(m_ControlThread.GetAddr() + "/Video/ProxyCamControl.ashx"); //$NON-NLS-1$
			DbgMsg("SendCommand: " + m_ControlThread.GetAddr() + "/Video/ProxyCamControl.ashx cmd = " + Cmd); //$NON-NLS-1$ //$NON-NLS-2$ 
		}
		else
		{
			DbgMsg("SendCommand: " + m_ControlThread.GetAddr() + Cmd); //$NON-NLS-1$
			m_ControlThread.GetURL(m_ControlThread.GetAddr() + Cmd);
		}
	}

	/**
	 * Aborts the connection before closing the stream, and the finally closes the stream even if
	 * the abort throws. Both connection fields are cleared, so the next SendCommand builds a fresh
	 * control connection.
	 */
	private void Disconnect()
	{
		if (m_CT != null && m_CT.Connected())
		{
			DbgMsg("!!!!!!!!!!!!!!!!!!!!!! Disconnect !!!!!!!!!!!!!!!!!!!!!"); //$NON-NLS-1$			
		}
	    try{if (m_CT != null) m_CT.Abort();}catch(Exception ignore) {} finally{
	    	try{if (m_VideoStream != null) m_VideoStream.close();}catch(Exception ignore) {}
	    }
	    m_CT = null;
	    if (m_ControlThread != null) 
	    	m_ControlThread.Abort();
	    m_ControlThread = null;
	}

	/**
	 * Returns CT's status code, or 0 for a null CT. A connected CT becomes m_CT and the two other
	 * attempts are aborted. A 503 also becomes m_CT, so its status message can be shown, and the
	 * viewer stops. StatusText is copied only when it is non-empty, so an earlier text can remain.
	 */
	private long CheckThread(ConnectionThread CT, ConnectionThread altCT, ConnectionThread altCT1)
	{
		long StatusCode = 0;
		try{
			if (CT == null)
			{
				DbgMsg("CheckThread() CT is null."); //$NON-NLS-1$
				return 0;
			}
			StatusCode = CT.StatusCode;
			DbgMsg("CheckThread() statusCode: " + CT.StatusCode); //$NON-NLS-1$
			if (CT.StatusText != null && CT.StatusText.length() > 0)
				StatusText = CT.StatusText;
			if (CT.Connected()) 
			{
				m_CT = CT;
				// The connection may have dropped since the first test; if so, its newer status
				// replaces the code returned.
				if (!m_CT.Connected())
				{
					StatusCode = m_CT.StatusCode;
					if (m_CT.StatusText != null && m_CT.StatusText.length() > 0) 
						StatusText = m_CT.StatusText;
				}
				if (altCT != null) 
				{
					DbgMsg("TRACE.ABORTING altCT"); //$NON-NLS-1$
					DbgMsg(CT.m_Addr + " connected. Aborting " + altCT.m_Addr); //$NON-NLS-1$
					AbortConnection(altCT);
				}
				if (altCT1 != null) 
				{
					DbgMsg("TRACE.ABORTING altCT1"); //$NON-NLS-1$
					DbgMsg(CT.m_Addr + " connected. Aborting " + altCT1.m_Addr); //$NON-NLS-1$
					AbortConnection(altCT1);
				}
			}
			else if (StatusCode == 503) // Too many clients
			{
				m_CT = CT;
				DisplayMsgTooManyClients();
			}
		}
		catch(Exception e)
		{
			DbgMsg("CheckThread() " + e.toString()); //$NON-NLS-1$
		}
		return StatusCode;
	}
	
	// Aborts and releases the attempts of a round that did not become m_CT, so that one still
	// pending is not left to connect with nothing referring to it.
	private void AbortAttempts(ConnectionThread... CTs)
	{
		for (ConnectionThread CT : CTs)
		{
			if (CT != null && CT != m_CT)
				AbortConnection(CT);
		}
	}

	/**
	 * Any failure while aborting or releasing is ignored, so cleanup of the other attempts goes
	 * on.
	 */
	private void AbortConnection(ConnectionThread CT)
	{
		try 
		{
			CT.Abort();
			CT.ReleaseConnection();
		}
		catch (Exception ex) 
		{
		}

	}

	/**
	 * For "...Resolution=704x480&..." the start moves past the 11 characters of "Resolution=". The
	 * whole value gives "704x480" and the width-only form gives "704". Without an end marker the
	 * rest of the query is returned, and without the key the result is "0".
	 */
	private String GetResolutionStr(boolean bWhole)
	{
		int nBegin = m_strQuery.indexOf("Resolution="); //$NON-NLS-1$
		if (nBegin >= 0)
		{
			nBegin += 11;
			char endMarker = 'x';
			if (bWhole) endMarker = '&';
	        int nEnd = m_strQuery.indexOf(endMarker, nBegin+1);
	        if (nEnd >= nBegin)
				return m_strQuery.substring(nBegin, nEnd);
			return m_strQuery.substring(nBegin);
		}
		return "0"; //$NON-NLS-1$
	}

	/**
	 * "704x480" gives "704", a string without 'x' comes back whole, and an empty string gives "0".
	 */
	private String GetResolutionWidth(String res)
	{
		if (res.length() > 0)
		{
	        char endMarker = 'x';
	        int nEnd = res.indexOf(endMarker, 0);
	        if (nEnd >= 0)
				return res.substring(0, nEnd);
			return res;
		}
		return "0"; //$NON-NLS-1$
	}

	
	public String Resolution()
	{
		return GetResolutionStr(true);
	}
	
	/**
	 * Waits above 100 ms are split into 100 ms steps with a repaint after each, so status text
	 * keeps being drawn; 1000 gives ten steps, and 250 gives two steps, 200 ms in all. An
	 * interrupt ends the wait silently.
	 */
	private void Sleep(int Interval)
	{
		try{
			if (Interval <= 100)
				Thread.sleep(Interval);
			else
			{
				int cnt = Interval / 100;
				for (int i = 0; i < cnt; i++)
				{
					Thread.sleep(100);
					repaint();
				}
			}
		}
		catch(Exception e) {}
	}

	private String GetIPToConnect(int type)
    {
    	switch(type)
    	{
    	case Main: return m_strAddr;
    	case Alt:  return m_strAltAddr;
    	case VPN : return m_VPNproxyServer;
    	default  : return m_strAddr;
    	}
    }

	/**
	 * For Main, the resolution value in the query is replaced with the name GetCameraResolution
	 * returns for this model. Any type other than Main or VPN, Alt included, yields an empty
	 * query.
	 */
	private String GetQuery(int type)
    {
    	switch(type)
    	{
    	case Main: 
    	{
            String res = GetResolutionStr(true);
            return m_strQuery.replace(res, GetCameraResolution(res));
    	}
    	case VPN : return "/Video/ProxyLiveVideo.ashx"; //$NON-NLS-1$
    	default  : 
    	{
    		DbgMsg("Unknown type in GetQuery(): " + type); //$NON-NLS-1$
    		return "";
    	}
    	}
    }

	/**
	 * In protected mode every message becomes the permission notice. A repaint is requested only
	 * when the trimmed text actually changes.
	 */
	private void ShowMsg(String Msg)
	{
		String OldMsg = m_strMsg;
		if (m_bProtectedMode)
			m_strMsg = Messages.getString("VideoViewer.0", "You don't have permission to view Live video."); //$NON-NLS-1$
		else
			m_strMsg = Msg.trim();
		if (!m_strMsg.equals(OldMsg))
		{
			DbgMsg("Status: " + Msg); //$NON-NLS-1$
			repaint();
		}
	}
	
	/**
	 * Each round tries the alternate address and waits up to 3 s. If that fails it tries the main
	 * address for up to 3 s, then starts the proxy attempt when m_bUseVPN is set and neither
	 * connected. The results are checked in that order, and the first 200 wins. A 404 ends at
	 * once. At most two rounds run, 1 s apart, and on success m_VideoStream is taken from m_CT.
	 */
	private long Connect()
	{
		if (m_CT != null && m_CT.Connected())
		{
			DbgMsg("We're still connected to the camera. Disconnecting before reconnect."); //$NON-NLS-1$
			// This case is possible if both Public and Local requests got 200 response.
			// Need to abort private or public request.
			Disconnect();
		}
		long sc = 0;
		for (int RetryCnt = 0; RetryCnt < 2; RetryCnt++)
		{
			DbgMsg("====================== LiveViewer Version 082.jar ======================="); //$NON-NLS-1$
			DbgMsg("====================== CONNECTING ======================="); //$NON-NLS-1$
		    if (m_nResized == 0)
		    	ShowMsg(Messages.getString("VideoViewer.3", "Connecting...")); //$NON-NLS-1$
		    boolean isLG = IsLG();
		    ConnectionThread CT1 = null;
		    ConnectionThread CT2 = null;
		    ConnectionThread CT3 = null;
		    String queryMain = GetQuery(Main);
		    CT1 = new ConnectionThread(GetIPToConnect(Alt), queryMain, m_strLogin, m_strPwd, 60*1000, m_strMac, false, m_SessionId, isLG);
		    CT1.start(); 	
		    waitForConnection(CT1, 3000);
		    if (!CT1.Connected()) // if local connected, we don't need to use public addr or VPN  
		    {
		    	CT2 = new ConnectionThread(GetIPToConnect(Main), queryMain, m_strLogin, m_strPwd, 60*1000, m_strMac, false, m_SessionId, isLG);
		        CT2.start();
		        waitForConnection(CT2, 3000);
		        if (m_bUseVPN && !CT1.Connected() && !CT2.Connected()) 
		        {
			    	CT3 = new ConnectionThread(GetIPToConnect(VPN), GetQuery(VPN), m_strLogin, m_strPwd, 60*1000, m_strMac, true, m_SessionId, isLG);
					CT3.start();
		        }
		    }
		    // Waits until some attempt reports a status. When the first attempt connected, CT2 is
		    // null and the wait is skipped.
		    while (	   CT1.StatusCode <= 0 
		    		&& 	(CT2 != null && CT2.StatusCode <= 0) 
		    		&&	(CT3 == null || (CT3 != null && CT3.StatusCode <= 0) ) )
		    	Sleep(100);
		    // Because the first attempt is checked first, it wins when several attempts answer
		    // 200, and the others are aborted inside CheckThread.
		    sc = CheckThread(CT1, CT2, CT3);
	    	if (sc == 200)
	    		m_connectedOver = "local";
	    	if (sc == 404) // Resource is not found. No need to continue
	    	{
	    		AbortAttempts(CT1, CT2, CT3);
	    		break;
	    	}
			// A 503 means CheckThread already adopted that attempt and stopped the viewer, so the
			// remaining attempts are not examined.
			if (sc != 503 && sc != 200)
			{
		    	sc = CheckThread(CT2, CT1, CT3);
		    	if (sc == 200)
		    		m_connectedOver = "public";
			}
	    	if (sc == 404) // Resource is not found. No need to continue
	    	{
	    		AbortAttempts(CT1, CT2, CT3);
	    		break;
	    	}
			if (sc != 503 && sc != 200)
			{
		    	sc = CheckThread(CT3, CT2, CT1);
		    	if (sc == 200)
		    		m_connectedOver = "vpnIp";
			}
			// Attempts that did not become m_CT are aborted, so none keeps connecting in the
			// background.
			AbortAttempts(CT1, CT2, CT3);

	    	DbgMsg("======================= CODE = " + sc + " m_connectedOver = " + m_connectedOver  + " ========================"); //$NON-NLS-1$ //$NON-NLS-2$
	    	// Returns at once when the viewer was stopped, for example by a 503, without a second
	    	// round.
	    	if (m_bStopped) return sc;
		    if (m_CT != null) 
		    {
		    	if (sc == 200) 
		    	{
					// Cleans up pooled connections left by the losing attempts once one has
					// succeeded.
					ConnectionThread.m_ConnectionManager.closeExpiredConnections(); 
					break;
		    	}
		    	else 
		    		ShowMsg(m_CT.GetStatusMsg()); 
		    }
			Sleep(1000);
		}
		DbgMsg("<<<<<<<<<<<<<<<<<<<<< Connect returning " + sc + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<"); //$NON-NLS-1$ //$NON-NLS-2$
		if (m_CT != null && m_CT.Connected())
			m_VideoStream = m_CT.GetStream();
	    return sc;
	}

	/**
	 * Polls every 100 ms until the attempt connects, reports any status, or the limit passes; 3000
	 * ms allows 30 polls. The return value is 0 in every case.
	 */
	private long waitForConnection(ConnectionThread CT, int msToWait)
	{
		for (int cnt = 0; (cnt < msToWait/100) && !CT.Connected() && CT.StatusCode == 0; cnt++)
		{
			Sleep(100);
	    }
		return 0;
	}
    /**
     * Translates the "WxH" string into the token each model family expects. Unlisted sizes fall
     * back to that family's default token, and other models get the string unchanged.
     */
    private String GetCameraResolution(String res)
    {
		if (IsLG())
		{
			if (res.equals("1280x720")) return "RESOLUTION_720P"; //$NON-NLS-1$ //$NON-NLS-2$
			if (res.equals("704x480")) return "RESOLUTION_FULL_D1"; //$NON-NLS-1$ //$NON-NLS-2$
			if (res.equals("352x240")) return "RESOLUTION_FULL_CIF"; //$NON-NLS-1$ //$NON-NLS-2$
			if (res.equals("176x112")) return "RESOLUTION_QUAD_CIF"; //$NON-NLS-1$ //$NON-NLS-2$
			DbgMsg("Unexpected resolution for LG camera =" + res); //$NON-NLS-1$
			return "RESOLUTION_FULL_CIF"; //$NON-NLS-1$
		}
		else if (IsVideoServer())
		{
			if (res.equals("720x480")) return "D1"; //$NON-NLS-1$ //$NON-NLS-2$
			if (res.equals("704x480")) return "4CIF"; //$NON-NLS-1$ //$NON-NLS-2$
			if (res.equals("352x240")) return "CIF"; //$NON-NLS-1$ //$NON-NLS-2$
			if (res.equals("176x120")) return "QCIF"; //$NON-NLS-1$ //$NON-NLS-2$
			return "CIF"; //$NON-NLS-1$
		}
		else
			return res;
    }

	// Returns true if need to resize applet
	private boolean CheckImgResolution()
	{
		if (m_nWidth != m_BuffImg.getWidth()) 
		{			
			if (m_nResized == 1) // in resize process
				return false;
			if (m_nResized != 2) // need to request resize
			{
// workaround for 160x120
				if (m_strQuery.indexOf("160x120") >= 0) //$NON-NLS-1$
				{
					m_strQuery = m_strQuery.replaceAll("160x120", "176x144"); //$NON-NLS-1$ //$NON-NLS-2$
					m_strResolution = "176x144"; //$NON-NLS-1$
				}	
				m_nWidth = Integer.parseInt(GetResolutionWidth(m_strResolution));
				m_nHeight = m_BuffImg.getHeight();
				if (m_strResolution.indexOf(Integer.toString(m_BuffImg.getWidth())) < 0)
				{
					if (!m_bPrivacyMode)
						ShowMsg(Messages.getString("VideoViewer.5", "Resizing video stream. Please wait.")); //$NON-NLS-1$ 
					String lastUsedResolution = m_strResolution; // for further comparison
					DbgMsg("Ver 1.1 Resizing to test msg " + GetCameraResolution(m_strResolution) + " current image width = " + m_BuffImg.getWidth()); //$NON-NLS-1$ //$NON-NLS-2$
		            DbgMsg("TRACE reconnect for resizing"); //$NON-NLS-1$
					Sleep(300);		
		            m_CT.Abort();
		            // Nothing between the copy and this comparison reassigns m_strResolution, so
		            // this path sets m_nResized to 1.
		            if (lastUsedResolution == m_strResolution)  
		            	m_nResized = 1;	// resizing failed, no need to try to resize again
		            else
		            	m_nResized = 0; //in resize process, can try once more 
    		        DbgMsg("m_nResized = " + m_nResized + " m_strResolution = " + m_strResolution + " m_BuffImg.getWidth() = " + m_BuffImg.getWidth()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		            repaint();
		            return true;  // Need to resize after abort
				}
				// Resolution is correct, applet is not resized yet but connected with correct resolution 
				m_nResized = 2;
				m_nResizeTimerCount = 0;
				DbgMsg("TRACE Already resized. m_nResized= " + m_nResized); //$NON-NLS-1$
			}
			else // resized, need to get new image width and hight
			{
				m_nWidth = m_BuffImg.getWidth();
				m_nHeight = m_BuffImg.getHeight();
				m_nResizeTimerCount = 0;
				DbgMsg("TRACE calling CallAppletResized() 1. m_nWidth = " + m_nWidth + " m_nHeight= " + m_nHeight); //$NON-NLS-1$ //$NON-NLS-2$ 
				CallAppletResized(m_BuffImg.getWidth() + "x" + m_BuffImg.getHeight()); //$NON-NLS-1$
			}
		}
		else
		{
			m_nWidth = m_BuffImg.getWidth();
			if (m_nResized != 2)
			{
				DbgMsg("TRACE m_nResized = " + m_nResized + " m_nWidth = " + m_nWidth); //$NON-NLS-1$ //$NON-NLS-2$ 
				CallAppletResized(m_nWidth + "x" + m_BuffImg.getHeight()); //$NON-NLS-1$
			}
			m_nResizeTimerCount = 0;
			m_nResized = 2;
		}
		return false;
	}

	private void CallAppletResized(String Res)
	{
		try
		{
			DbgMsg("Calling AppletIsResized"); //$NON-NLS-1$
			JSObject jso = JSObject.getWindow( this );
			if (jso != null)
			{
				jso.call("AppletIsResized",new Object[] { m_applet_id, Res}); //$NON-NLS-1$
			}
			else
				DbgMsg("Failed to notify the page applet is loaded. Cant create JSObject"); //$NON-NLS-1$
		}
		catch(Exception ex)
		{
			DbgMsg(ex.toString());
		}			
	}
 
	/**
	 * Prefixes each line with a 12-hour time in milliseconds and the camera identifier, so output
	 * from several viewers can be told apart.
	 */
	private void DbgMsg(String Msg)
	{
		Date dt = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat ("hh:mm:ss.S"); //$NON-NLS-1$
		System.out.println(formatter.format(dt) + " " + m_strMac + " " + Msg + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Returns the low six bits plus one, 1..64, only when both top bits are set; 0xC5 gives 6,
	 * while 0x45 gives 0. Callers only test for a non-zero result.
	 */
	private int FindPercentage(int btTmp)
	{
		if (  (btTmp & 0x80) > 0 && (btTmp & 0x40) > 0) 
			return (btTmp & 0x3f) + 1;
		else 
			return 0;
	}
	
	// Reads the motion detection indicators embedded in the current frame and rewinds the stream when possible
	private void FindVMD() 
	{
		if (m_VideoStream.markSupported())
			m_VideoStream.mark(60000);
		int rd = 0;
		try{
			// The second read happens only after an 0xff byte, so the pair matches only when
			// adjacent, and an 0xff followed by another byte consumes that byte too.
			do 
			{	
				rd = m_VideoStream.read();	
				if (rd == -1)
				{
					throw new Exception(Messages.getString("VideoViewer.6", "Connection was closed by the camera.")); //$NON-NLS-1$
				}
			}
			while (rd != 0xff || m_VideoStream.read() != 0xe2);
			// skip 11 bytes after the 0xFF 0xE2 marker
			m_VideoStream.skip(11); 

			do
			{
				rd = m_VideoStream.read();
				if (rd == -1)
				{
					throw new Exception(Messages.getString("VideoViewer.6", "Connection was closed by the camera.")); //$NON-NLS-1$
				}
			} while (rd != 2); 
			rd = m_VideoStream.read();
			if (rd > 0) // skip the length-prefixed field
				m_VideoStream.skip(rd - 1);
			
			do 
			{
				rd = m_VideoStream.read();	
				if (rd == -1)
				{
					throw new Exception(Messages.getString("VideoViewer.6", "Connection was closed by the camera.")); //$NON-NLS-1$
				}
			}
			while (rd != 1);
			m_VideoStream.skip(20);
			int UDataLen = m_VideoStream.read();
			int P0 = 0;
			int P1 = 0;
			int P2 = 0;
			P0 = FindPercentage(m_VideoStream.read());
			if (UDataLen > 2) // second window
			{
				m_VideoStream.skip(5);
				rd = m_VideoStream.read();
				// Shifting left by one moves bits 6 and 5 into the positions FindPercentage tests;
				// the third window shifts by two, so bits 5 and 4 are tested.
				P1 = FindPercentage(rd << 1);
				if (UDataLen > 4) // third window
				{
					m_VideoStream.skip(5);
					rd = m_VideoStream.read();
					P2 = FindPercentage(rd << 2);
				}			
			}
			m_bVMD0Triggered = P0 > 0;
			m_bVMD1Triggered = P1 > 0;
			m_bVMD2Triggered = P2 > 0;
			m_bVMDtriggered = P0 > 0 || P1 > 0 || P2 > 0;
			if (m_VideoStream.markSupported())
				m_VideoStream.reset();
		}
		catch(Exception ex)
		{
			DbgMsg(" @@@@@@@@@@@@@@@@ EXCEPTION 1 @@@@@@@@@@@@ \n" + ex.toString()); //$NON-NLS-1$
			// connections over the VPN proxy are kept open
			if (!m_CT.m_bUseVPN) 
				Disconnect();
		}
	}
	
	/**
	 * Opens a native save dialog. On cancel getFile is null, so nothing is queued and m_bJpgSaved
	 * stays true. Otherwise the worker saves the next decoded frame, and the page can poll
	 * IsJpgSaved until it turns true.
	 */
	public void GetJpg()
	{
		try{
			Frame parent = new Frame();
			FileDialog fd = new FileDialog(parent, "Save As", FileDialog.SAVE); //$NON-NLS-1$
			fd.setFile("snapshot.jpg"); //$NON-NLS-1$
			fd.show();
			m_strSaveFileName = fd.getDirectory() + fd.getFile();
			m_bJpgSaved = (fd.getFile() == null);
			m_bSaveJpg = (fd.getFile() != null); 
			parent.dispose();
		}
		catch(Exception ex)
		{
			DbgMsg("(e7) " + ex.getMessage()); //$NON-NLS-1$
			m_bSaveJpg = false;
		}
	}
	
	public boolean IsJpgSaved()
	{ 
		return m_bJpgSaved;		
	}
	
	/**
	 * The request is cleared before writing, so a failed write is not retried on every frame.
	 * m_bJpgSaved is set even after a failure, so a polling page finishes.
	 */
	private void SaveJpg()
	{
		try
		{
			m_bSaveJpg = false;
	        File fl = new File(m_strSaveFileName);
			ImageIO.write(m_BuffImg, "jpg", fl); //$NON-NLS-1$
		}
		catch(Exception ex)
		{
			DbgMsg("(e8) " + ex.getMessage()); //$NON-NLS-1$
		}
		m_bJpgSaved = true;
	}

	/**
	 * Outer loop: wait while stopped, connect, read frames until an error, a stop or a resize,
	 * then go around again. It ends only when m_MainThread no longer refers to this thread.
	 */
	public void run() 
	{
		long statusCode = 0;
        int ConnectionCounter = 0;
		String tmpBuf = null;
		// Cancels a repaint timer left by an earlier worker before scheduling a new one.
		if (m_RepaintTimer != null)
			m_RepaintTimer.cancel();
		m_RepaintTimer = null;
		boolean privacyCheckDone = false;
		boolean bIsLG = IsLG();
	try{ 
		while (Thread.currentThread() == m_MainThread) 
	      {	  
	    	// Refreshed each pass because SetResolution or Restart may have changed the query
	    	// meanwhile.
	    	m_strResolution = GetResolutionStr(true);
	    	int rd = 0;
	    	// Idles here while stopped or protected; Restart clearing m_bStopped resumes
	    	// connecting. The 500 ms repaints keep the message or reload image on screen.
	    	if (m_bProtectedMode || m_bStopped) // wait while protected or stopped
	    	{
	    		if (m_bProtectedMode)
	    			ShowMsg(""); 
	    		while (Thread.currentThread() == m_MainThread && (m_bProtectedMode || m_bStopped))
				{	
	    			repaint();
					Sleep(500);
				}
	    	}
	    	if (m_RepaintTimer == null) // Repaint Live Video and the "Connecting ..."
	    	{
				m_RepaintTimer = new Timer("RepaintTimer",false); //$NON-NLS-1$
				m_RepaintTimer.schedule(new OnRepaintTimer(), 100);
	    	}
		    statusCode = Connect();
		    if (statusCode == 200)
		    {
		    	m_bFailedToConnect = false;
		    	try
		    	{
    		    	// Frames repaint themselves from here on, so the connecting repaint timer is
    		    	// no longer needed.
    		    	m_RepaintTimer.cancel();
    		    	m_RepaintTimer = null;
		    	}
		    	catch(Exception ex) {}
		    	while (rd >= 0 && Thread.currentThread() == m_MainThread && !m_bStopped)
				{
					try
					{ 
// Find the "--myboundary" part separator, then the end of the part headers ("\r\n\r\n"),
// then read Content-Length bytes of image data.
						byte[] headerBuf = new byte[4096];							
						int headerOff = 0;
						int myBoundaryInd = -1;
						do
						{
							// Reads 256-byte blocks until the boundary text appears. When the
							// 4096-byte buffer nears full, the last 12 bytes, the length of
							// "--myboundary", move to the front, so a boundary split across reads
							// is still found.
							rd = m_VideoStream.read(headerBuf, headerOff, 256); 	// Header block. We're going to find headers  								
	       					if (rd == -1)
							{
								throw new Exception(Messages.getString("VideoViewer.6", "Connection was closed by the camera.")); //$NON-NLS-1$
							}
							headerOff += rd;
		                    tmpBuf = new String(headerBuf);
		                    myBoundaryInd = tmpBuf.indexOf("--myboundary"); //$NON-NLS-1$
		                    if (myBoundaryInd >= 0)
		                    	break;
		                	if (headerOff >= headerBuf.length - 256)
		                	{
		                		System.arraycopy(headerBuf, headerOff - 12, headerBuf, 0, 12);
		                		headerOff = 12;
		                	}	                    		
						} while (rd >= 0); 
						
						int indE = -1;
						int imageLength = 0;	 // Total length of the image - this is the number of bytes we are trying to get
						int indCrLf = -1;
						int indEnd = -1;
						
						do
		    			{
							// The search starts after the 12-character boundary; a blank line ends
							// the part headers.
							indCrLf = tmpBuf.indexOf("\r\n\r\n", myBoundaryInd + 12); // marks the end of headers //$NON-NLS-1$
	    					if (indCrLf >= 0)
	    					{
		    					// For IsLG cameras in motion mode, the trigger flag comes from
		    					// this header instead of FindVMD.
		    					if (bIsLG && IsVMDMode()) 
		    					{
									indE = tmpBuf.indexOf("EVENT=MD"); //$NON-NLS-1$
	    							m_bVMDtriggered = indE >= 0;
						        } 
								indE = tmpBuf.indexOf("Content-Length:"); //$NON-NLS-1$
		                        if (indE >=  0)
		                        {
									indEnd = tmpBuf.indexOf("\r\n", indE); //$NON-NLS-1$
			                        if (indEnd >= 0) 
			                        {
				                        // 16 skips "Content-Length:" and the following space, so
				                        // "Content-Length: 34567\r\n" yields "34567". A value that
				                        // does not parse throws into the error path below.
				                        indE  += 16;
			                        	String imgLen = (indEnd >= 0) ? tmpBuf.substring(indE, indEnd) : tmpBuf.substring(indE);
			                        	imageLength = Integer.parseInt(imgLen);
			                        } 
	                        	}
		                    	break; 	// End of finding headers
	    					}

		                	if (headerOff >= headerBuf.length - 256)
		                	{
		                		System.arraycopy(headerBuf, headerOff - 12, headerBuf, 0, 12);
								headerOff = 12;
		                	}	                    		
							rd = m_VideoStream.read(headerBuf, headerOff, 256);
	       					if (rd == -1)
							{
								throw new Exception(Messages.getString("VideoViewer.6", "Connection was closed by the camera.")); //$NON-NLS-1$
							}
							headerOff += rd;
							if (headerOff >= headerBuf.length - 256)
							{
								headerOff = 0;
							}
		                    tmpBuf = new String(headerBuf);
		    			} while (rd >= 0); 

						// The privacy message is checked once per worker, after the first part
						// headers arrive.
						if (!privacyCheckDone)
						{
							CheckPrivacyMode();
							privacyCheckDone = true;
						}
						// After skipping the blank line, indCrLf points at the first image byte,
						// and any bytes already read past it belong to the image. With headerOff
						// 512 and the headers ending at 200, the image starts at 204 and 308 bytes
						// are in hand, so a length of 30000 leaves 29692 to read.
						indCrLf += 4; // Skip "\r\n\r\n"
						int extraDataLen = headerOff - indCrLf;
						if (extraDataLen < 0)
							extraDataLen = 0;
						// A negative length, or one shorter than the bytes already read, is
						// treated as a stream error.
						if (imageLength < 0 || imageLength < extraDataLen)
							throw new Exception("Invalid Content-Length: " + imageLength); //$NON-NLS-1$

						ByteArrayOutputStream imgOut = new ByteArrayOutputStream(); // Collecting image bytes as they arrive
						if (indCrLf < headerBuf.length && extraDataLen > 0) // !!!!! Checking for both
							imgOut.write(headerBuf, indCrLf, extraDataLen);

	                    byte[] chunk = new byte[headerBuf.length];
	                    int remaining = imageLength - extraDataLen;
	                    // Reads exactly the remaining length in chunks of up to 4096 bytes; an
	                    // early end of stream raises EOFException.
	                    while (remaining > 0) 		// Reading the data 
	                    {
	                    	int n = m_VideoStream.read(chunk, 0, Math.min(chunk.length, remaining));
	                    	if (n == -1)
	                    		throw new EOFException();
	                    	imgOut.write(chunk, 0, n);
	                    	remaining -= n;
	                    }
	                    
	                    ByteArrayInputStream bis = new ByteArrayInputStream(imgOut.toByteArray()); 
	                    // ImageIO.read gives null when no reader recognises the data; that part is
	                    // logged and skipped, and the loop goes on.
	                    m_BuffImg = ImageIO.read(bis); 		// Creating BufferedImage
	                    if (m_BuffImg != null)
	                    {
							ConnectionCounter = 0;
							// The status text is cleared only once the size has settled, and a
							// privacy message is kept.
							if (!m_bPrivacyMode && m_nResized == 2)
								ShowMsg("");
							if (m_bSaveJpg) 
								SaveJpg();

							// True means CheckImgResolution aborted the connection to resize, so
							// the loop breaks and the outer loop reconnects; IsLG cameras keep
							// reading instead.
							if (CheckImgResolution() && !bIsLG)
						    	break;
							if (IsVMDMode() && !bIsLG)
							{
								FindVMD();
							}
							repaint ();	// Displaying BufferedImage
	                    }
	                    else
	                    	DbgMsg("No image!"); //$NON-NLS-1$
	    				// Queued commands run on the worker thread after a frame, then the slot is
	    				// cleared.
	    				if (m_strSendCommand.length() != 0)
	    				{
	    					SendCommand(m_strSendCommand, "TriggerRecording"); //$NON-NLS-1$
	    					m_strSendCommand = ""; //$NON-NLS-1$
	    				}
					} 
					catch(Exception ex)
					{
						if (!m_bClosing)
							DbgMsg(" @@@@@@@@@@@@@@@@ EXCEPTION 2 @@@@@@@@@@@@ \n" + ex.toString()); //$NON-NLS-1$
						// The VPN proxy reports errors in the response after the "2010ADCMSG2010:" marker
						if (m_bUseVPN)
						{
							String Marker = "2010ADCMSG2010:"; //$NON-NLS-1$
							if (tmpBuf != null)
							{
								int ind = tmpBuf.indexOf(Marker);
								if (ind >= 0)
								{
									String msg = tmpBuf.substring(ind + Marker.length());
									DbgMsg(tmpBuf);
									if (msg.contains("connection_timeout")) // $NON-NLS-1$
										ShowMsg(Messages.getString("VideoViewer.4", "Failed to connect.")); //$NON-NLS-1$
									else
										ShowMsg(msg);
									m_bFailedToConnect = true;
									m_BuffImg = null;
									// stop() only sets m_bStopped; after the break the code below
									// disconnects and the outer loop waits.
									stop();
									break;
								}
							}
						}
						else if (tmpBuf != null && tmpBuf.indexOf("Another user use mjpeg.cgi") >= 0) //$NON-NLS-1$
						{
							ShowMsg(Messages.getString("VideoViewer.11", "Try again later - camera has reached maximum number of viewers.")); //$NON-NLS-1$
						}
	    				Disconnect();
						// Errors other than a camera-closed stream, outside resizing, are only
						// logged. Camera-closed errors and failures while resizing count toward
						// ConnectionCounter, which a decoded frame resets. The fourth consecutive
						// one still retries; the fifth gives up and stops.
						if (m_nResized != 1 && ex.toString().indexOf(Messages.getString("VideoViewer.6", "Connection was closed by the camera.")) < 0) // Not resizing //$NON-NLS-1$
						{
		    				DbgMsg(ex.toString());
						}
						else if (ConnectionCounter > 3)
						{
							DbgMsg("Too many retries. Bailing out."); //$NON-NLS-1$
							m_bFailedToConnect = true;
							m_BuffImg = null;
							ShowMsg(Messages.getString("VideoViewer.7", "Failed to connect to the camera.")); //$NON-NLS-1$
							stop();
						}
						else
							ConnectionCounter++;
						// After any read error the worker pauses 1 s, leaves the frame loop, and
						// the outer loop reconnects unless it has been stopped.
						Sleep(1000);	
						break;
					}
				}
		    	if (m_bStopped)
		    		Disconnect();
		    }
		    else
		    {
		    	// With a status text from the connection, the message is shown and the outer loop
		    	// tries to connect again. Only without one is the viewer marked failed and
		    	// stopped.
		    	if (StatusText != null && StatusText.length() > 0) 
		    		m_strMsg = StatusText;
		    	else
		    	{
		    		if (statusCode == 503)
		    			m_strMsg = Messages.getString("VideoViewer.11", "Try again later - camera has reached maximum number of viewers"); //$NON-NLS-1$
		    		else
		    			m_strMsg = Messages.getString("VideoViewer.7", "Failed to connect to the camera."); //$NON-NLS-1$
					m_bFailedToConnect = true;
					m_BuffImg = null;
					if (m_RepaintTimer != null)
						m_RepaintTimer.cancel();
					m_RepaintTimer = null;
					stop();
		    	}
	    		DbgMsg(m_strMsg);
		    }
	      }
		// Reached when another thread took over m_MainThread, or destroy() cleared it.
		Disconnect();
	      DbgMsg("END OF RUN"); //$NON-NLS-1$
	}
	catch(Exception ex)
	{
		if (!m_bClosing)
		{
			DbgMsg(" @@@@@@@@@@@@@@@@ EXCEPTION 3 @@@@@@@@@@@@ \n" + ex.toString()); //$NON-NLS-1$
			ex.printStackTrace();
		}
		Disconnect();
	}
      DbgMsg("OOOOOOOOOOOOOOOOOO OUT OF RUN OOOOOOOOOOOOOOOOOOOOO"); //$NON-NLS-1$
	}

	/**
	 * Only raises m_bStopped; the worker disconnects after its frame loop and then idles until
	 * Restart clears the flag.
	 */
	public void stop() 
    {
		try
		{
			m_bStopped = true;
			DbgMsg(Messages.getString("VideoViewer.9", "Stopped.")); //$NON-NLS-1$
		}
		catch(Exception ex) {}
    }
	
	/**
	 * Loads a bundled image with a single read of up to 1024 bytes and waits for MediaTracker to
	 * finish decoding it. On any error the stack trace is printed and null is returned.
	 */
	private Image GetImage(String Name)
	{
		Image img = null;
		try
		{
		    MediaTracker m = new MediaTracker(this);
			InputStream is = getClass().getResourceAsStream("/resources/" + Name); //$NON-NLS-1$
		    BufferedInputStream bis = new BufferedInputStream ( is );
		    byte[] byBuf = new byte[1024];
		    bis.read(byBuf, 0, 1024);
		    bis.close();
		    img = Toolkit.getDefaultToolkit().createImage(byBuf);
		   	m.addImage(img, 0);
		   	m.waitForAll();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * The edited rectangle is drawn thick, green, or m_ColorVMD when its window is triggered, and
	 * inset by 2 pixels so the wide stroke stays inside; a zero-width or zero-height rectangle is
	 * skipped. The other defined windows are drawn thin, blue or m_ColorVMD.
	 */
	private void DrawVMDframes(Graphics2D gg, int nBorder)
	{
		boolean[] arrTriggerIndicators = {m_bVMD0Triggered, m_bVMD1Triggered, m_bVMD2Triggered};
		gg.setStroke(m_wideStroke);
		Color col = gg.getColor();
		if (arrTriggerIndicators[m_EditingVMDwinN])
			gg.setColor(m_ColorVMD); 
		else
			gg.setColor(m_ColorVMDselected);
		int x1 = Math.min(m_Pt1X, m_Pt2X) + nBorder;
		int x2 = Math.max(m_Pt1X, m_Pt2X) + nBorder;
		int y1 = Math.min(m_Pt1Y, m_Pt2Y) + nBorder; 
		int y2 = Math.max(m_Pt1Y, m_Pt2Y) + nBorder; 
		if (x1 != x2 && y1 != y2) gg.drawRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4); 
		
		gg.setStroke(m_narrowStroke);
	    for (int i = 0; i < 3; i++)
	    {
	    	if (m_VMDW[i] > 0 && m_VMDH[i] > 0 && i != m_EditingVMDwinN)
	    	{
				if (arrTriggerIndicators[i])
					gg.setColor(m_ColorVMD); 
				else
					gg.setColor(Color.blue); 
				gg.drawRect(m_VMDX[i] + nBorder + 1, m_VMDY[i] + nBorder + 1, m_VMDW[i] - 2, m_VMDH[i] - 2);
	    	}
	    }
	    gg.setColor(col);
	}

	/**
	 * Overridden so AWT does not clear the background before painting, which would make the video
	 * flicker.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}
	/**
	 * The background colour signals motion. Until the size settles, the frame is drawn at the
	 * requested resolution through a scaled temporary copy. Messages are drawn into the image
	 * itself, so they show over the video. Borders are cleared around the picture, and the reload
	 * icon is drawn last when the viewer was stopped by the user.
	 */
	public void paint(Graphics graphics)
	{ 
		int nBorder = m_bBorder ? m_nBorderWidth : 0;
	    if (m_bVMDtriggered)
			setBackground( m_ColorVMD );
	    else 
			setBackground( m_ColDefault );
		graphics.setColor(m_FrameColor);
		boolean bImgResized = true;
		BufferedImage BuffImg = m_BuffImg; // run() may clear the field while this paints
	    if (BuffImg != null)
	    {
	    	int nImgWidth = BuffImg.getWidth();
	    	int nImgHeight = BuffImg.getHeight();
			if (m_nResized != 2)
			{
				bImgResized = false;
			    String res[] = m_strResolution.split("x"); //$NON-NLS-1$
				if (res.length > 1)
				{
					nImgWidth = Integer.parseInt(res[0]) + 2 * nBorder; 
					nImgHeight = Integer.parseInt(res[1]) + 2 * nBorder; 
				}
			}
			
			m_nCurrWidth = nImgWidth + 2*nBorder;
			m_nCurrHeight = nImgHeight + 2*nBorder;
	    	if (IsVMDMode() && !IsPT())
	    	{
	    		// Outside a resize, the rectangles are drawn into the frame's own pixels at offset
	    		// 0, since the frame is then scaled into the bordered area; during a resize they
	    		// go straight to the screen.
	    		if (m_nResized != 1)
	    			DrawVMDframes((Graphics2D)BuffImg.getGraphics(), 0);
	    		else
	    			DrawVMDframes((Graphics2D)graphics, 0);
	    	}
	    	Graphics2D imgGrphcs = null;
			BufferedImage tmpImg = null; 
	    	// Before the size settles, the frame is copied into an image of the requested size
	    	// with nearest-neighbour scaling; if that fails, drawing falls back to the frame
	    	// itself.
	    	if (!bImgResized)
	    	{
				tmpImg = new BufferedImage ( 
						nImgWidth, nImgHeight, BuffImg.getType() ); 
	            imgGrphcs = tmpImg.createGraphics();

	            try{
					imgGrphcs.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
					imgGrphcs.drawImage(BuffImg, 0, 0, getWidth(), getHeight(), null);
	            }
	            catch(Exception ex) 
	            {
					imgGrphcs = BuffImg.createGraphics();        
	            }
	    	}
	    	else
	    		imgGrphcs = BuffImg.createGraphics();
			imgGrphcs.setClip(0, 0, getWidth(), getHeight());
			imgGrphcs.setFont(graphics.getFont());
			writeMessageToScreen(imgGrphcs, nBorder, true);
			
	    	graphics.drawImage(bImgResized ? BuffImg : tmpImg, nBorder, nBorder, getWidth() - 2*nBorder, getHeight() - 2*nBorder, this);
	        imgGrphcs.dispose();
	    	
	    }
		else
	    {
			graphics.clearRect( 0, 0, getWidth(), getHeight() );		
			graphics.fill3DRect( nBorder, nBorder, getWidth() - 2*nBorder, getHeight() - 2*nBorder, false );
			int nImgWidth = 0;
			int nImgHeight = 0;
			if (m_strResolution != null && m_strResolution.length() > 0)
			{
			    String res[] = m_strResolution.split("x"); //$NON-NLS-1$
				if (res.length > 1)
				{
					nImgWidth = Integer.parseInt(res[0]) + 2 * nBorder; 
					nImgHeight = Integer.parseInt(res[1]) + 2 * nBorder; 
				}
			}
			if (IsVMDMode() && !IsPT())
			{
				DrawVMDframes((Graphics2D)graphics, nBorder);
			}
			writeMessageToScreen(graphics, nBorder, false);
	    }	
		// The inset outline is drawn one pixel outside the picture area.
		graphics.draw3DRect( nBorder - 1, nBorder - 1, getWidth() + 1 - 2*nBorder, getHeight() + 1 - 2*nBorder, false );
	    if (m_bBorder)
	    {
			graphics.clearRect( 0, getHeight() - nBorder, graphics.getClipBounds().width, nBorder ); 
			graphics.clearRect( getWidth() - nBorder, 0, nBorder, getHeight() );		       		
			// The right and bottom borders are always cleared; with pan-tilt the top and left
			// strips keep what was drawn there.
			if (!IsPT()) // Pan-tilt keeps the top and left borders
			{
				graphics.clearRect( 0, 0, graphics.getClipBounds().width, nBorder );		
				graphics.clearRect( 0, 0, nBorder, getHeight() );
			}
			if (m_BuffImg != null)
				graphics.draw3DRect(1, 1, getWidth() - 2, getHeight() - 2, true );
	    }
		if (m_bStopped && !m_bFailedToConnect)
		{
			graphics.drawImage(m_ImgReload, (getWidth() - m_ImgReload.getWidth(this)) / 2,
					(getHeight() - m_ImgReload.getHeight(this)) / 2, this);
		}
	}

	private void writeMessageToScreen(Graphics graphics, int nBorder, boolean imageIsShown)
	{
		if (m_strMsg != null && m_strMsg.length() > 0) 
		{
			Font fnt = graphics.getFont();
	    	graphics.setFont( fnt.deriveFont(12.0f) );
			FontMetrics fm = graphics.getFontMetrics();
			int msgWidth = fm.stringWidth(m_strMsg); 
			if (msgWidth >= getWidth() - 20 - 2 * nBorder) // width of message exceeds the window width
			{
				int cnt = 0;
                String[] Words = m_strMsg.split(" "); //$NON-NLS-1$
                String line = Words[0] + " "; //$NON-NLS-1$
                int wordInd = 1;
                int maxWid = 0;
                Rectangle bounds = graphics.getClipBounds();
                if (bounds != null)
                	maxWid = bounds.width - 2*nBorder - 30;
                else
                	maxWid = getWidth() - 2*nBorder - 30;
                while (wordInd < Words.length)
                {
                	while (wordInd < Words.length && fm.stringWidth(line + " " + Words[wordInd]) < maxWid) //$NON-NLS-1$
                	{
                		line = line + Words[wordInd] + " "; //$NON-NLS-1$
                		wordInd++;
                	}
                	// After the first line, a word too wide for an empty line ends the wrapping,
                	// and the remaining words are not drawn.
                	if (line.length() == 0)
                		break;
					graphics.setColor(m_TextColor);
					graphics.drawString(line, 20, 50 + 15 * cnt);
					line = ""; //$NON-NLS-1$
					cnt++;
                }
			}
			else 
			{
				graphics.setColor(m_TextColor);
				graphics.drawString(m_strMsg, 20, 50);
			}
		}
	}
	

	private float GetDefaultVMDWindowWidth()
	{
		if (IsLG())
			return 352;
		return 320;
	}

	private float GetDefaultVMDWindowHeight()
	{
		return 240;
	}

	private float GetDefaultWidth()
	{
		float DW = 320;
		if (IsVideoServer() || IsLG()) 
			DW = 352; 
		return DW;
	}
	
	private float GetDefaultHeight()
	{
		if (IsMegapixel() && !IsVideoServer()) 
			return 200;
		else
			return 240;
	}

	/**
	 * Ratio of the camera's default width to the motion window grid width: 352/352 = 1 for IsLG,
	 * 352/320 = 1.1 for video servers and 320/320 = 1 for the rest.
	 */
	private float GetTransformX()
	{
		return GetDefaultWidth()/GetDefaultVMDWindowWidth();
	}
	
	/**
	 * 200/240 ≈ 0.833 for megapixel models that are not video servers, 1 otherwise.
	 */
	private float GetTransformY()
	{
		return GetDefaultHeight()/GetDefaultVMDWindowHeight(); 
	}
		
	// Ind = 1, 2 or 3
	// x, y, W, H are in the camera coord 
	public void SetVMDWinN(int Ind, int x, int y, int W, int H)
	{
		DbgMsg("<SetVMDWinN> " + Ind + " " + x + " " + y + " " + W + " " + H); //$NON-NLS-1$ //$NON-NLS-2$
		float xTransform = GetTransformX();
		float yTransform = GetTransformY(); 
		if (Ind > 0 && Ind < 4)
		{
			--Ind; // position in array starts at 0
			W = Math.round(W * xTransform);
			H = Math.round(H * yTransform);
			m_VMDX[Ind] = Math.round(x * xTransform);
			m_VMDY[Ind] = Math.round(y * yTransform);
			m_VMDW[Ind] = Math.min(W, (int)GetDefaultWidth() - m_VMDX[Ind]);
			m_VMDH[Ind] = Math.min(H, (int)GetDefaultHeight() - m_VMDY[Ind]);
			DbgMsg("<SetVMDWinN> " + m_VMDX[Ind] + " " + m_VMDY[Ind] + " " + m_VMDW[Ind] + " " + m_VMDH[Ind]); //$NON-NLS-1$
		}
		if (m_bProtectedMode)
			repaint();
	}

	public String GetIpConnection()
	{
		return m_connectedOver;
	}
	
	// returns X or Y or W or H of motion detection window number WinInd (1, 2, 3)
	// WinInd = 1, 2 or 3
	// ParamInd: 1 = X, 2 = Y, 3 = Width, 4 = Hight 
	public String GetVMDwinParamN(int WinInd, int ParamInd)
	{
		if (WinInd < 1 || WinInd > 3)
		{
			DbgMsg("<GetVMDwinParamN> Error. WinInd should be in the range 1 - 3."); //$NON-NLS-1$
			return "";
		}
		--WinInd;
		float xTransform = GetTransformX();
		float yTransform = GetTransformY(); 
		switch(ParamInd)
		{
		case 0:
			return "";
		case 1:
			return Integer.toString(Math.round(m_VMDX[WinInd] / xTransform));
		case 2:
			return Integer.toString(Math.round(m_VMDY[WinInd] / yTransform));
		case 3: 
			// Width reads "0" until a frame has been decoded.
			return (m_VMDW[WinInd] > 0 && m_BuffImg != null) ? Integer.toString(Math.round(m_VMDW[WinInd] / xTransform)) : "0";
		case 4:
			return Integer.toString(Math.round(m_VMDH[WinInd] / yTransform));
		default:
			DbgMsg("<GetVMDwinParamN> Error. ParamInd should be in the range 0 - 4."); //$NON-NLS-1$
			return "";
		}
	}
	
	// Sets size and coordinates of the motion detection window being edited
	// In camera coordinates
	public void SetVMDWin(int X1, int Y1, int W, int H)
	{
		DbgMsg("<SetVMDWin> " + X1 + " " + Y1 + " " + W + " " + H); //$NON-NLS-1$
		float xTransform = GetTransformX();
		float yTransform = GetTransformY(); 
		m_Pt1X = Math.round(X1 * xTransform);
		m_Pt1Y = Math.round(Y1 * yTransform);
		int W1 = Math.round(W * xTransform);
		int H1 = Math.round(H * yTransform);
		m_Pt2X = Math.min(m_Pt1X + W1, (int)GetDefaultWidth());
		m_Pt2Y = Math.min(m_Pt1Y + H1, (int)GetDefaultHeight());
		if (m_bProtectedMode)
			repaint();
	}

	private int GetVMDwinWidth()
	{
		int x1 = Math.min(m_Pt1X, m_Pt2X);
		int x2 = Math.max(m_Pt1X, m_Pt2X);
		float xTransform = GetTransformX();
		return Math.round((x2 - x1) / xTransform);
	}

	private int GetVMDwinHeight()
	{
		int y1 = Math.min(m_Pt1Y, m_Pt2Y);
		int y2 = Math.max(m_Pt1Y, m_Pt2Y);
		float yTransform = GetTransformY();
		return Math.round((y2 - y1) / yTransform);
	}

	// Current position of the selected motion detection window on the server coordinates
	// 1 = x, 2 = y, 3 = width, 4 = height 
	public int GetVMDwindowParam(int Ind)
	{
		float xTransform = GetTransformX();
		float yTransform = GetTransformY(); 
		switch(Ind)
		{
		case 1:
			return Math.round(Math.min(m_Pt1X, m_Pt2X) / xTransform);
		case 2:
			return Math.round(Math.min(m_Pt1Y, m_Pt2Y) / yTransform);
		case 3:
			 return GetVMDwinWidth();
		case 4:
			 return GetVMDwinHeight();
		default:
			return 0;
		}
	}

	public boolean IsVMDWinDefinedN(int WinInd)
	{
		if (WinInd <= 0 || WinInd >= 4)
			return false;
		--WinInd;
		return (m_VMDW[WinInd] > 0 && m_VMDH[WinInd] > 0);
	}

	/**
	 * Acts only while stopped. It resets the size state and clears m_bStopped, which lets the
	 * worker's wait loop go on to connect. An empty Query keeps the current one.
	 */
	public void Restart(String Query)
	{
		if (m_bStopped)
		{
			DbgMsg(" +++++++++++++++++++ Restart " + Query + " +++++++++++++++++++++++"); //$NON-NLS-1$
			if (Query.length() > 0) m_strQuery = Query;
			m_strResolution = GetResolutionStr(true);
			m_nResized = 0; 
			m_nWidth = 0;
			m_bStopped = false;
		}
	}

	/**
	 * During a resize the requested width from the query is used: "704x480" with a border gives
	 * 704 + 30 = 734.
	 */
	public int GetWidth()
	{
		if (m_nResized == 1)
		{
			return Integer.parseInt(GetResolutionStr(false)) + (m_bBorder ? 2*m_nBorderWidth : 0);
		}
		if (m_BuffImg != null)	
			return m_BuffImg.getWidth()  + (m_bBorder ? 2*m_nBorderWidth : 0);
		else
			return m_nCurrWidth;
	}
	
	/**
	 * During a resize, the three digits after the 'x' are parsed: "704x480" gives 480 + 30 = 510.
	 * A query without an 'x' falls through to the frame or m_nCurrHeight.
	 */
	public int GetHeight()
	{
		if (m_nResized == 1)
		{
			String res = GetResolutionStr(true);
			int nBegin = res.indexOf("x"); //$NON-NLS-1$
			if (nBegin > 0)
			{
				++nBegin;
				return Integer.parseInt(res.substring(nBegin, nBegin+3)) + (m_bBorder ? 2*m_nBorderWidth : 0);
			}
		}
		if (m_BuffImg != null)	
			return m_BuffImg.getHeight()  + (m_bBorder ? 2*m_nBorderWidth : 0);
		else
			return m_nCurrHeight;
	}

	public boolean UseVPN()
	{
		if (m_CT == null)
			return false; 
		return m_CT.m_bUseVPN; 
		
	}
	
	protected void ReloadPage()
	{
		JSObject win = JSObject.getWindow( this ); 
		win.eval("Reload()"); //$NON-NLS-1$
	}

	public void ShowMessage(String Msg)
	{
		ShowMsg(Msg);
	}
	
	// newRes = "704x480"
	public void SetResolution(String newRes)
	{
		DbgMsg("SetResolution(" + newRes + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		if (m_strQuery.indexOf("Resolution=") >= 0) //$NON-NLS-1$
			m_strQuery = m_strQuery.replaceFirst("Resolution=\\d{3,4}x\\d\\d\\d", "Resolution=" + newRes);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_strResolution = newRes;
		m_nResized = 0;
		m_nWidth = 0;
		int nBorder = m_bBorder ? m_nBorderWidth : 0;
	    String res[] = newRes.split("x"); //$NON-NLS-1$
		m_nCurrWidth = Integer.parseInt(res[0]) + 2 * nBorder;
		m_nCurrHeight = Integer.parseInt(res[1]) + 2 * nBorder;
		if (m_bStopped)
			Restart(m_strQuery);
	}

	// used in JS to know if borders are shown in order to know desired applet size
	public boolean ShowBorders()
	{
		return m_bBorder;
	}

	public String Make()
	{
		if (IsLG())
			return "LG"; //$NON-NLS-1$
		else
			return "ExampleMake"; //$NON-NLS-1$
	}
	
	private boolean IsLG()
	{
		return (m_strModel.equals("2GIG-HD100")); //$NON-NLS-1$
	}
	
	private boolean IsVideoServer()
	{
		return m_strModel.contains("ADC-VS"); //$NON-NLS-1$
	}

	/**
	 * The comma added after m_strModel stops a name that is only a prefix of a listed model from
	 * matching.
	 */
	private boolean IsMegapixel()
	{ 
		String models = "ADC-V620PT,ADC-VS120,ADC-V820,ADC-V720W,ADC-V720,ADC-V721W,ADC-V520,ADC-V520IR,ADC-VS420,";
		return (models.indexOf(m_strModel + ",") >= 0); //$NON-NLS-1$
	}

	private String GetPrivacyModeMessage()
	{
		if (IsMegapixel())
		{
			return Messages.getString("VideoViewer.12", "Camera is in privacy mode. Press and hold the WPS button for one second to exit privacy mode."); //$NON-NLS-1$
		}
		else
			return Messages.getString("VideoViewer.10", "Camera is in privacy mode.  Press the blue button on the front of the camera to exit privacy mode.");  //$NON-NLS-1$
	}
	
	private String GetPrivacyModeVariable()
	{
		if (IsMegapixel())
		{
			return "videoin_c0_privacystatus"; //$NON-NLS-1$
		}
		else
			return "videoin_privacystatus"; //$NON-NLS-1$
	}
	
	public void SetPrivacyMode(boolean val)
	{
		m_bPrivacyMode = val; 
		CheckPrivacyMode();
	}
	
	// during connection and also if setparam returns that the camera is in privacy mode
	private void CheckPrivacyMode()
	{
		if (!IsVideoServer() && m_bPrivacyMode)
		{
			String privacyMsg = GetPrivacyModeMessage();
			m_TextColor = Color.white;
			ShowMsg(privacyMsg);
			DbgMsg("PRIVACY MODE ON"); //$NON-NLS-1$
			DbgMsg("Message displayed: " + privacyMsg); //$NON-NLS-1$
		}
		else
			m_TextColor = Color.black;
	}
	
	/**
	 * Stopping keeps the worker from reconnecting until Restart is called.
	 */
	private void DisplayMsgTooManyClients()
	{
		ShowMsg(Messages.getString("VideoViewer.11", "Try again later - camera has reached maximum number of viewers.")); //$NON-NLS-1$
		stop();
	}

	/**
	 * Counts as connected only once a frame has been decoded, not merely when the connection
	 * answered.
	 */
	public boolean IsConnected()
	{
		return (m_CT != null && m_CT.Connected() && !m_bFailedToConnect && m_BuffImg != null);
	}

	// Cmd is the camera's recording path; run() sends it after the next frame.
	public void TriggerRecording(String Cmd)
	{
		m_strSendCommand = Cmd;
	}

	/**
	 * Reads the control connection's response once and caches it until the next SendCommand clears
	 * it.
	 */
	public String GetLastCmdResult()		
	{
		if ((m_strLastResult == null || m_strLastResult.length() == 0) && m_ControlThread != null) 
			m_strLastResult = m_ControlThread.ReadString();
		DbgMsg("m_strLastResult = " + m_strLastResult); //$NON-NLS-1$
		return m_strLastResult; 
	}
}
