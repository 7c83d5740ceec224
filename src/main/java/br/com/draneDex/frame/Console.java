/*
 * Provides a shared Swing log window: getInstance creates it on first use and calls initialize,
 * which builds the frame, a read-only text pane, a Clear button and two checkboxes. Callers add
 * lines through append, appendInfo or appendError. Each sets bold on one shared attribute set and
 * passes a color to appendCustom. That method stamps the line with the current date, trims the
 * oldest lines when autoclear is on, inserts the text, and scrolls to the end when autoscroll is
 * on. Closing the window only hides it, so its text persists until cleared.
 */
package br.com.draneDex.frame;

import br.com.draneDex.format.Data;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class Console {
	/**
	 * Set lazily by getInstance and null until its first call.
	 */
	private static Console instanceConsole;
	
	//Variaveis
	private void initFields(){
		attributes = new SimpleAttributeSet();
	}
	
	/**
	 * Only creates the attribute set; the frame and document stay null until initialize runs, so
	 * initialize must be called before any show, append or title method.
	 */
	public Console(){
		initFields();
	}
	
	/**
	 * Creates and initializes the window on the first call and returns that same object
	 * afterwards; instances made with new are separate windows.
	 */
	public static Console getInstance(){
		if(instanceConsole == null){
			instanceConsole = new Console();
			instanceConsole.initialize();
		}
		return instanceConsole;
	}
	
	//Inicio do Painel
	SimpleAttributeSet attributes;
	JTextPane jTextPane;
	StyledDocument doc;
	JFrame frameConsole;
    JScrollPane jScrollPane;
    JButton btnClear;
    JCheckBox cbxAutoScroll;
    JCheckBox cbxAutoClear;
	boolean blnAutoScroll;
	boolean blnAutoClear;
	/**
	 * Character cap on the document, applied only while autoclear is on; it is static, so changing
	 * it affects every instance.
	 */
	public static int tamanhoMaximo = 20000;
    JPanel jPanelCbx;
	
    public void initialize(){
    	frameConsole = new JFrame("Console");
    	Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        jScrollPane = new JScrollPane();
        jTextPane = new JTextPane();
        JPanel jPanelCbx = new JPanel();
        // Closing hides the frame rather than disposing it, so showConsole can bring it back with
        // its text intact.
        frameConsole.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frameConsole.setLayout(new BorderLayout());
        jScrollPane.setViewportView(jTextPane); 
        jTextPane.getCaret().setVisible(true);
        btnClear = new JButton();
        btnClear.setText("Clear");
        btnClear.setBorderPainted(false);
        btnClear.setToolTipText("Clear Console");
        btnClear.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
            	btnClearMouseEntered(evt);
            }
        });
        btnClear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	btnClearActionPerformed(evt);
            }
        });
        cbxAutoScroll = new JCheckBox();
        cbxAutoScroll.setText("Autoscroll");
        cbxAutoScroll.setBorderPainted(false);
        cbxAutoScroll.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
            	cbxAutoScrollMouseEntered(evt);
            }
        });
        cbxAutoScroll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	cbxAutoScrollActionPerformed(evt);
            }
        });
        cbxAutoClear = new JCheckBox();
        cbxAutoClear.setText("Autoclear");
        cbxAutoClear.setBorderPainted(false);
        cbxAutoClear.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
            	cbxAutoClearMouseEntered(evt);
            }
        });
        cbxAutoClear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	cbxAutoClearActionPerformed(evt);
            }
        });
        doc = jTextPane.getStyledDocument();
        jTextPane.setEditable(false);
        jPanelCbx.add(cbxAutoScroll);
        jPanelCbx.add(cbxAutoClear);

        frameConsole.getContentPane().add(jScrollPane, BorderLayout.CENTER);
        frameConsole.getContentPane().add(btnClear, BorderLayout.PAGE_START);
        frameConsole.getContentPane().add(jPanelCbx, BorderLayout.PAGE_END);

        frameConsole.pack();
        // Sized from the screen: a 1920x1080 screen gives 1636 wide (1536 + 100) by 864 high.
        frameConsole.setSize( (int) (d.width * 0.80) + 100, (int) (d.height * 0.80) );
	    frameConsole.setLocationRelativeTo(null);
	    frameConsole.setVisible(false);
	    
	    attributes.addAttribute(StyleConstants.FontFamily, "Verdana");
	    attributes.addAttribute(StyleConstants.FontSize, 12);
	    // Checkboxes and flags both start true; the action handlers flip the flags, so they rely
	    // on the two starting in sync.
	    cbxAutoScroll.setSelected(true);
        cbxAutoClear.setSelected(true);
        blnAutoScroll = true;
        blnAutoClear = true;
        
        jTextPane.requestFocus();
    }
    
    public void hideConsole(){
    	frameConsole.setVisible(false);
    }
	
	public void showConsole(){
		frameConsole.setVisible(true);
	}
	
	public void appendInfo(String strText){
		// Bold lives in the shared attribute set, so it stays in effect for later direct
		// appendCustom calls until another append method resets it.
		attributes.removeAttribute(StyleConstants.CharacterConstants.Bold);	
		attributes.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.TRUE);
		appendCustom(strText, Color.blue);
	}
	
	public void append(String strText){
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
		// The new color replaces the previous one in the shared set; the line is then built as
		// date, " > ", the text and a newline.
		attributes.removeAttribute(StyleConstants.CharacterConstants.Foreground);
		attributes.addAttribute(StyleConstants.ColorConstants.Foreground, c);
		String strTextConsole = Data.getCurrentFullDate() +
					" > " + strText + "\n";
		
		try {
			// Trimming runs before insertion and counts the new line's length, so the document
			// stays within tamanhoMaximo after the insert.
			if(blnAutoClear){
				controlarTamanhoMaximoConsole(strTextConsole.length());
			}
			
			doc.insertString(doc.getLength(), strTextConsole, attributes);
			
			if(blnAutoScroll){
				// Moving the caret to the end makes the scroll pane follow the newest line.
				jTextPane.setCaretPosition(doc.getLength());
			}
		} catch (BadLocationException e) {
			// Insertion errors are only printed; the line is dropped and no exception reaches the
			// caller.
			e.printStackTrace();
		}		
	}
	
	private void controlarTamanhoMaximoConsole(int iTextConsoleLength){
		// When the total would exceed the cap, text is removed from the start through the first
		// newline at or after the overflow point. With 19990 chars held, a 30-char line and a cap
		// of 20000, the search starts at 19990 + 30 - 20000 - 1 = 19, and everything up to and
		// including that newline is removed, so only whole lines are dropped. If no newline
		// follows that point, indexOf gives -1 and nothing is removed.
		if(doc.getLength() + iTextConsoleLength > tamanhoMaximo){
			try {
				doc.remove(0, doc.getText(0, doc.getLength()).indexOf("\n",
						doc.getLength() + iTextConsoleLength - tamanhoMaximo - 1) + 1 );
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void btnClearMouseEntered(java.awt.event.MouseEvent evt) {
        btnClear.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
	
	private void btnClearActionPerformed(java.awt.event.ActionEvent evt) {
		// Empties the whole document, whatever the autoclear setting.
		jTextPane.setText(null);
		jTextPane.requestFocus();
	}

    private void cbxAutoScrollMouseEntered(java.awt.event.MouseEvent evt) {
    	cbxAutoScroll.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    
    private void cbxAutoScrollActionPerformed(java.awt.event.ActionEvent evt) {
    	// The click has already changed the checkbox; setting it from the flag keeps the two
    	// aligned.
    	blnAutoScroll = !blnAutoScroll;
    	cbxAutoScroll.setSelected(blnAutoScroll);
    	jTextPane.requestFocus();
    }
	
	private void cbxAutoClearMouseEntered(java.awt.event.MouseEvent evt) {
    	cbxAutoClear.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
	
	private void cbxAutoClearActionPerformed(java.awt.event.ActionEvent evt) {
    	// Same toggle pattern as autoscroll, keeping the flag and the checkbox aligned.
    	blnAutoClear = !blnAutoClear;
    	cbxAutoClear.setSelected(blnAutoClear);
    	jTextPane.requestFocus();
    }

	/**
	 * Replaces the "Console" title set in initialize.
	 */
	public void setTitulo(String titulo) {
		frameConsole.setTitle(titulo);
	}
	
}
