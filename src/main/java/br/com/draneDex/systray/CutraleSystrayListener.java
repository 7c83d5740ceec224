package br.com.draneDex.systray;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * CutraleSystrayListener.
 * Listener do Systray.
 * 
 */
public class CutraleSystrayListener implements ActionListener
{
	/**
	 * Construtor.
	 */
	public CutraleSystrayListener() 
	{}
	
	/**
	 * actionPerformed.
	 * 
	 * @param e - evento executado.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		
	}
}
