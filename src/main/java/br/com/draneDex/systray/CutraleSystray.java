package br.com.draneDex.systray;

import br.com.draneDex.log.Log;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;

/**
 * CutraleSystray.
 * Cria ícone e menu da Systray do Desktop.
 * 
 */
public class CutraleSystray 
{
	/**
	 * Atributos.
	 */
	private Image		 imageIcon;
	private TrayIcon	 trayIcon = null;
	private CutraleSystrayListener cutraleSystrayListener = null;
	private static CutraleSystray instanceCutraleSystray  = null;
	
	private PopupMenu	 popup;
	
	/** 
	 * Construtor.
	 */ 
	public CutraleSystray()
	{
		popup = new PopupMenu();
 	}
	
	/**
	 * The Singleton Design Pattern 
	 * @return instanceCutraleSystray - {@link CutraleSystray} - instanceCutraleSystray de CutraleSystray
	 */
	public static CutraleSystray getInstance()
	{
		if (instanceCutraleSystray == null)
		{
			instanceCutraleSystray = new CutraleSystray();
		}
		return instanceCutraleSystray;
	}
	
	/**
	 * habilitarSystemTray
	 */
	public void habilitarSystemTray() 
	{
		try
		{
			if(SystemTray.isSupported() && trayIcon == null)
			{
				trayIcon = new TrayIcon(getImageIcon(), "");
				trayIcon.setImageAutoSize(true);
				trayIcon.setPopupMenu(popup);
				SystemTray.getSystemTray().add(trayIcon);
			}
		}
		catch (Exception ex)
		{
			Log.fatal("Erro ao iniciar SystemTray", "AGE:003", ex);
		}
	}
	
	/**
	 * setIcon
	 * @param strIcon - {@link String} - caminho do recurso do ícone
	 */
	public void setIcon(String strIcon) 
	{
		// cria a imagem
		setImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource(strIcon)));
	}

	/**
	 * setImageIcon
	 * @param imageIcon - {@link Image}
	 */
	public void setImageIcon(Image imageIcon)
	{
		this.imageIcon = imageIcon;
	}

	/**
	 * getImageIcon
	 * @return imageIcon - {@link Image} - imagem do ícone
	 */
	public Image getImageIcon()
	{
		return imageIcon;
	}
	
	/**
	 * addMenuItem
	 * @param strMenuItem - {@link String} - item a ser mostrado no menupopup do ícone
	 */
	public void addMenuItem(String strMenuItem)
	{
		MenuItem menuItem = new MenuItem(strMenuItem);
		menuItem.addActionListener(cutraleSystrayListener);
		popup.add(menuItem);
	}
	
	public void addSeparator()
	{
		popup.addSeparator();
	}

	/**
	 * Setter do listener do Systray.
	 * @param cutraleSystrayListener
	 */
	public void setCutraleSystrayListener(CutraleSystrayListener cutraleSystrayListener)
	{
		this.cutraleSystrayListener = cutraleSystrayListener;
	}

	/**
	 * Getter do listener do Systray.
	 * @return CutraleSystrayListener.
	 */
	public CutraleSystrayListener getCutraleSystrayListener()
	{
		return cutraleSystrayListener;
	}
	
	/**
	 * Exibe uma mensagem no ícone da Systray.
	 * @param strTitulo
	 * @param strMensagem
	 * @param messageType
	 */
	public void displayMessage(String strTitulo, String strMensagem, TrayIcon.MessageType messageType)
	{
		trayIcon.displayMessage(strTitulo, strMensagem, messageType);
	}
}
