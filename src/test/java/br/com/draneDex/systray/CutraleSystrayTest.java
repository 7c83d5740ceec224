/*
 * Drives the CutraleSystray singleton against a real AWT system tray. It registers a listener,
 * builds a menu of item, separator and item, sets a 16x16 transparent icon and enables the tray
 * twice. It then checks for a single tray icon and a "-" separator. An action dispatched on the
 * last item must reach the listener with its command, and a message is shown before the icon is
 * removed.
 */
package br.com.draneDex.systray;

import static org.junit.Assert.*;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Precisa de uma bandeja do sistema: Xvfb com trayer (.ci/run). */
public class CutraleSystrayTest {

	@Test(timeout = 30000)
	public void iconeComMenuListenerEMensagem() throws Exception {
		assertTrue("sem SystemTray: rode sob Xvfb com trayer", SystemTray.isSupported());
		final List<String> comandos = new ArrayList<String>();
		CutraleSystray tray = CutraleSystray.getInstance();
		tray.setCutraleSystrayListener(new CutraleSystrayListener() {
			public void actionPerformed(ActionEvent e) {
				comandos.add(e.getActionCommand());
			}
		});
		tray.addMenuItem("Abrir");
		tray.addSeparator();
		tray.addMenuItem("Sair");
		tray.setImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		tray.habilitarSystemTray();
		// The second call must not add a second icon; the length check of 1 below depends on it.
		tray.habilitarSystemTray();

		TrayIcon[] icones = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icones.length);
		PopupMenu menu = icones[0].getPopupMenu();
		assertEquals(3, menu.getItemCount());
		assertEquals("-", menu.getItem(1).getLabel());
		MenuItem sair = menu.getItem(2);
		// With no user to click, the event is sent straight to the MenuItem; the listener records
		// only its action command, so the list prints "[Sair]".
		sair.dispatchEvent(new ActionEvent(sair, ActionEvent.ACTION_PERFORMED, "Sair"));
		assertEquals("[Sair]", comandos.toString());

		tray.displayMessage("Titulo", "Mensagem", TrayIcon.MessageType.INFO);
		// Removing the icon leaves the tray empty for any later test in the same JVM.
		SystemTray.getSystemTray().remove(icones[0]);
	}
}
