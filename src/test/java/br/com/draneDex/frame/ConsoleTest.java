/*
 * Drives the Console window on the Swing event thread: title and visibility, timestamped colored
 * lines, auto-scroll, clearing, and the size limit kept by auto-clear.
 */
package br.com.draneDex.frame;

import static org.junit.Assert.*;

import java.awt.Color;

import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.Test;

/** Precisa de um display X (Xvfb do .ci/run). */
public class ConsoleTest {

	/**
	 * Finds the first occurrence of the text and returns the foreground color of the character
	 * there; JanelaAlertaTest uses it too.
	 */
	static Color cor(javax.swing.text.StyledDocument doc, String texto) throws Exception {
		int pos = doc.getText(0, doc.getLength()).indexOf(texto);
		return StyleConstants.getForeground(doc.getCharacterElement(pos).getAttributes());
	}

	@Test(timeout = 30000)
	public void consoleComLinhasEControles() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				Console c = Console.getInstance();
				c.setTitulo("Processo");
				c.showConsole();
				assertTrue(c.frameConsole.isVisible());
				assertEquals("Processo", c.frameConsole.getTitle());
				c.appendInfo("inicio");
				c.append("normal");
				c.appendError("erro");
				String txt = c.doc.getText(0, c.doc.getLength());
				// Each line is the date and time (19 chars), then " > ", then the text.
				assertTrue(txt, txt.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d > inicio\n.{19} > normal\n.{19} > erro\n"));
				assertEquals(Color.blue, cor(c.doc, "inicio"));
				assertEquals(Color.red, cor(c.doc, "erro"));

				c.jTextPane.setCaretPosition(0);
				c.append("rola");
				// With auto-scroll on, appending moves the caret to the end even after it was set
				// to 0; clicking the box turns it off and the caret stays put.
				assertEquals(c.doc.getLength(), c.jTextPane.getCaretPosition());
				c.cbxAutoScroll.doClick();
				c.jTextPane.setCaretPosition(0);
				c.append("parado");
				assertEquals(0, c.jTextPane.getCaretPosition());

				c.btnClear.doClick();
				assertEquals(0, c.doc.getLength());

				// linhas de 31 caracteres; o Autoclear remove linhas inteiras do início
				Console.tamanhoMaximo = 200;
				// Each line is 19 + 3 + 8 + 1 = 31 chars, so twenty lines would be 620; the 200
				// limit keeps six lines (186 chars), linha 24 to linha 29.
				for (int i = 10; i < 30; i++) {
					c.append("linha " + i);
					assertTrue(c.doc.getLength() <= 200);
				}
				txt = c.doc.getText(0, c.doc.getLength());
				// The expected prefix is taken from the text itself, so the check does not depend
				// on the clock.
				assertTrue(txt, txt.startsWith(txt.substring(0, 19) + " > linha 2") && txt.endsWith("linha 29\n"));
				c.cbxAutoClear.doClick();
				c.append("sem limite");
				// Clicking auto-clear turns the limit off, and the text grows past 200.
				assertTrue(c.doc.getLength() > 200);

				c.hideConsole();
				assertFalse(c.frameConsole.isVisible());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
