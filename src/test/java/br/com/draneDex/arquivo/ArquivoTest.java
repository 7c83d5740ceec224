/*
 * Exercises Arquivo's file helpers inside a JUnit temporary folder: writing, copying and moving a
 * file into a folder, the numbered backup folders kept under a backup root, and the
 * FileNotFoundException for a missing source.
 */
package br.com.draneDex.arquivo;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArquivoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a whole file as UTF-8 for the content checks.
	 */
	private String ler(File f) throws Exception {
		return FileUtils.readFileToString(f, "UTF-8");
	}

	@Test
	public void gravaCopiaEMove() throws Exception {
		File origem = new File(tmp.getRoot(), "dados.txt");
		File destino = tmp.newFolder("destino");
		Arquivo.gravarArquivo(new StringBuilder("abc"), origem.getPath());
		Arquivo.copyFile(origem.getPath(), destino.getPath());
		assertEquals("abc", ler(new File(destino, "dados.txt")));
		// The move target is a new folder; the file keeps its name inside it and the source must
		// disappear.
		Arquivo.moveFile(origem.getPath(), tmp.newFolder("movido").getPath());
		assertFalse(origem.exists());
		assertEquals("abc", ler(new File(tmp.getRoot(), "movido/dados.txt")));
	}

	@Test
	public void backupReaproveitaPastaMaisAntigaAposTres() throws Exception {
		File origem = new File(tmp.getRoot(), "dados.txt");
		File destino = tmp.newFolder("destino");
		File bkp = tmp.newFolder("bkp");
		Arquivo.gravarArquivo(new StringBuilder("v1"), origem.getPath());
		for (int i = 1; i <= 3; i++) {
			// Three backups of dados.txt give folders dados_1 to dados_3 under bkp/dados, named
			// after the file without its extension.
			Arquivo.copyFileBkp(origem.getPath(), destino.getPath(), bkp.getPath());
		}
		File base = new File(bkp, "dados");
		assertEquals(3, base.list().length);
		// A stray file in dados_2 shows whether the reused folder is emptied before the new copy
		// goes in.
		new File(base, "dados_2/velho.txt").createNewFile();
		// These timestamps make dados_2 the oldest (1000000 ms), then dados_3, then dados_1, so
		// the fourth backup must reuse dados_2 rather than create dados_4.
		new File(base, "dados_1").setLastModified(3000000L);
		new File(base, "dados_2").setLastModified(1000000L);
		new File(base, "dados_3").setLastModified(2000000L);
		Arquivo.gravarArquivo(new StringBuilder("v2"), origem.getPath());
		Arquivo.moveFileBkp(origem.getPath(), destino.getPath(), bkp.getPath());
		assertEquals(3, base.list().length);
		// Only the new copy remains in the reused folder, dados_1 still holds v1, and the move
		// left v2 at the destination.
		assertArrayEquals(new String[] {"dados.txt"}, new File(base, "dados_2").list());
		assertEquals("v2", ler(new File(base, "dados_2/dados.txt")));
		assertEquals("v1", ler(new File(base, "dados_1/dados.txt")));
		assertEquals("v2", ler(new File(destino, "dados.txt")));
		assertFalse(origem.exists());
	}

	@Test
	public void backupDeArquivoSemExtensao() throws Exception {
		File origem = new File(tmp.getRoot(), "LEIAME");
		Arquivo.gravarArquivo(new StringBuilder("x"), origem.getPath());
		File bkp = tmp.newFolder("bkp");
		Arquivo.copyFileBkp(origem.getPath(), tmp.newFolder("destino").getPath(), bkp.getPath());
		// With no extension the whole name is the base, giving bkp/LEIAME/LEIAME_1/LEIAME.
		assertEquals("x", ler(new File(bkp, "LEIAME/LEIAME_1/LEIAME")));
	}

	@Test
	public void origemInexistente() throws Exception {
		String inexistente = new File(tmp.getRoot(), "nada.txt").getPath();
		String destino = tmp.getRoot().getPath();
		try {
			// Both the plain copy and the backup copy must throw FileNotFoundException; any other
			// exception fails the test.
			Arquivo.copyFile(inexistente, destino);
			fail();
		} catch (FileNotFoundException e) {
		}
		try {
			Arquivo.copyFileBkp(inexistente, destino, destino);
			fail();
		} catch (FileNotFoundException e) {
		}
	}
}
