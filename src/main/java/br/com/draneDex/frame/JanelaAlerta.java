/*
 * Shows text in a Swing alert window that uses the same layout and styled append logic as the
 * console, without buttons, checkboxes or a size limit. getInstance keeps one lazily built shared
 * window. The two-argument constructor instead builds a separate window, sets its title, writes
 * the text as one plain line and shows it at once. Each appended line is prefixed with
 * Data.getCurrentFullDate() and " > ", and is styled through one attribute set shared across
 * calls.
 */
package br.com.draneDex.frame;

import br.com.draneDex.format.Data;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class JanelaAlerta {
	private static JanelaAlerta instanceJanelaAlerta;
	
	//Variaveis
	private void initFields(){
		attributes = new SimpleAttributeSet();
	}
	
	public JanelaAlerta(){
		initFields();
	}
	
	/**
	 * Runs setup in this order because setTitulo, append and showJanelaAlerta need the frame and
	 * document that initialize creates; the queued task then brings the shown window to the front
	 * on the event thread.
	 */
	public JanelaAlerta(String titulo, String texto){
		initFields();
		initialize();
		setTitulo(titulo);
		append(texto);
		showJanelaAlerta();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				frameJanelaAlerta.toFront();
				frameJanelaAlerta.repaint();
			}
		});
	}
	
	/**
	 * Only this path creates the shared window; windows from the two-argument constructor are
	 * never stored here.
	 */
	public static JanelaAlerta getInstance(){
		if(instanceJanelaAlerta == null){
			instanceJanelaAlerta = new JanelaAlerta();
			instanceJanelaAlerta.initialize();
		}
		return instanceJanelaAlerta;
	}
	
	//Inicio do Painel
	SimpleAttributeSet attributes;
	JTextPane jTextPane;
	StyledDocument doc;
	JFrame frameJanelaAlerta;
	JScrollPane jScrollPane;
	JPanel jPanelCbx;
	
    public void initialize(){
    	frameJanelaAlerta = new JFrame("JanelaAlerta");
    	Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        jScrollPane = new JScrollPane();
        jTextPane = new JTextPane();
        JPanel jPanelCbx = new JPanel();
        frameJanelaAlerta.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frameJanelaAlerta.setLayout(new BorderLayout());
        jScrollPane.setViewportView(jTextPane); 
        jTextPane.getCaret().setVisible(true);
        doc = jTextPane.getStyledDocument();
        jTextPane.setEditable(false);
        frameJanelaAlerta.getContentPane().add(jScrollPane, BorderLayout.CENTER);
        frameJanelaAlerta.getContentPane().add(jPanelCbx, BorderLayout.PAGE_END);

        frameJanelaAlerta.pack();
        // Sized to 40% of the screen plus 100 pixels of width, giving 868x432 on a 1920x1080
        // screen.
        frameJanelaAlerta.setSize( (int) (d.width * 0.40) + 100, 
        						   (int) (d.height * 0.40) );
	    frameJanelaAlerta.setLocationRelativeTo(null);
	    frameJanelaAlerta.setVisible(false);
	    
	    attributes.addAttribute(StyleConstants.FontFamily, "Verdana");
	    attributes.addAttribute(StyleConstants.FontSize, 12);
        
        jTextPane.requestFocus();
    }
    
    public void hideJanelaAlerta(){
    	frameJanelaAlerta.setVisible(false);
    }
	
	public void showJanelaAlerta(){
		frameJanelaAlerta.setVisible(true);
	}
	
	public void appendInfo(String strText){
		attributes.removeAttribute(StyleConstants.CharacterConstants.Bold);	
		attributes.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.TRUE);
		appendCustom(strText, Color.blue);
	}
	
	public void append(String strText){
		// Bold is kept in the shared set, so a direct appendCustom call reuses whatever the last
		// append method left there.
		attributes.removeAttribute(StyleConstants.CharacterConstants.Bold);
		attributes.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.FALSE);
		appendCustom(strText, Color.black);
	}
	
	public void appendError(String strText){
		attributes.removeAttribute(StyleConstants.CharacterConstants.Bold);
		attributes.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.TRUE);
		appendCustom(strText, Color.red);
	}
	
	public void appendCustom(String strText, Color c){
		attributes.removeAttribute(StyleConstants.CharacterConstants.Foreground);
		attributes.addAttribute(StyleConstants.ColorConstants.Foreground, c);
		String strTextJanelaAlerta = Data.getCurrentFullDate() +
					" > " + strText + "\n";
		
		try {
			// Always appends at the end with no trimming, so the document grows with every call;
			// insertion errors are only printed.
			doc.insertString(doc.getLength(), strTextJanelaAlerta, attributes);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}		
	}

	public void setTitulo(String titulo) {
		frameJanelaAlerta.setTitle(titulo);
	}
	
}
