/*
 * Exercises UtilXml round trips with a small JAXB root type. Marshalling with a chosen encoding
 * must write that encoding into the XML declaration and keep accented characters and an escaped
 * ampersand. A document whose DTD declares an external entity must fail with UnmarshalException
 * rather than read the entity's file.
 */
package br.com.draneDex.xml;

import static org.junit.Assert.*;

import java.io.File;

import javax.xml.bind.UnmarshalException;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilXmlTest {

	@XmlRootElement
	public static class Pedido {
		public String nome;
		public int qtde;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final UtilXml<Pedido> util = new UtilXml<Pedido>();

	@Test
	public void objetoParaXmlEVolta() throws Exception {
		Pedido p = new Pedido();
		p.nome = "caixa";
		p.qtde = 2;
		String xml = util.marshal(p, "ISO-8859-1");
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n<pedido>"));
		Pedido volta = util.unmarshal(Pedido.class, xml);
		assertEquals("caixa", volta.nome);
		assertEquals(2, volta.qtde);
	}

	@Test
	public void acentosEEntidadeNoEncoding() throws Exception {
		Pedido p = new Pedido();
		// The value already holds the text "&amp;"; the assertions expect marshal to leave it as
		// one escaped ampersand, not "&amp;amp;", so unmarshalling gives a plain "P&D".
		p.nome = "a\u00e7\u00e3o P&amp;D";
		String xml = util.marshal(p, "ISO-8859-1");
		assertTrue(xml, xml.contains("<nome>a\u00e7\u00e3o P&amp;D</nome>"));
		assertEquals("a\u00e7\u00e3o P&D", util.unmarshal(Pedido.class, xml).nome);
	}

	@Test
	public void entidadeExternaNaoELida() throws Exception {
		File segredo = tmp.newFile();
		FileUtils.writeStringToFile(segredo, "SEGREDO", "UTF-8");
		// Entity x points at the temp file's URI, so resolving it would put "SEGREDO" into nome;
		// the test only passes if unmarshal throws instead.
		String xml = "<?xml version=\"1.0\"?><!DOCTYPE pedido [<!ENTITY x SYSTEM \"" + segredo.toURI()
				+ "\">]><pedido><nome>&x;</nome></pedido>";
		try {
			util.unmarshal(Pedido.class, xml);
			fail();
		} catch (UnmarshalException e) {
			// DTD desabilitado: a entidade externa não é declarada nem lida
		}
	}
}
