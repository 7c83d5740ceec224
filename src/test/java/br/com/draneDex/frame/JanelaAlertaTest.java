/*
 * Opens a JanelaAlerta on the Swing event thread and checks that the initial text, an error and an
 * info appear as three timestamped lines in call order, the error in red, and that hiding closes
 * the frame.
 */
package br.com.draneDex.frame;

import static org.junit.Assert.*;

import java.awt.Color;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Precisa de um display X (Xvfb do .ci/run). */
public class JanelaAlertaTest {

	@Test(timeout = 30000)
	public void janelaComTituloETexto() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				JanelaAlerta j = new JanelaAlerta("Aviso", "texto");
				j.appendError("falha");
				j.appendInfo("info");
				assertTrue(j.frameJanelaAlerta.isVisible());
				assertEquals("Aviso", j.frameJanelaAlerta.getTitle());
				String txt = j.doc.getText(0, j.doc.getLength());
				assertTrue(txt, txt.matches("(.{19} > (texto|falha|info)\n){3}") && txt.indexOf("falha") < txt.indexOf("info"));
				assertEquals(Color.red, ConsoleTest.cor(j.doc, "falha"));
				j.hideJanelaAlerta();
				assertFalse(j.frameJanelaAlerta.isVisible());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
