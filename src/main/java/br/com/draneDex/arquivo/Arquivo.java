package br.com.draneDex.arquivo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FileUtils;

/**
 * 
 * @Description: Classe utilizada para gerenciar ações em 
 * arquivos
 * 
 */


public class Arquivo{
	
	/**
	 * @Description: gravar conteudo dentro do arquivo informado
	 * @param conteudo - StringBuilder
	 * @param caminho - nome do arquivo
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void gravarArquivo(StringBuilder conteudo, String caminho)
												throws FileNotFoundException, IOException {
        File arquivo = new File(caminho);
        FileOutputStream fos = new FileOutputStream(arquivo);
        
        fos.write(conteudo.toString().getBytes());
        fos.close();
    }
	
	/**
	 * @Description: Copia o arquivo para o diretório informado.
	 * @param caminhoOrigem
	 * @param caminhoDestino
	 * @throws IOException
	 */
	public static void copyFile(String caminhoOrigem, String caminhoDestino)
												throws IOException {
		
		caminhoOrigem  = caminhoOrigem.replace('\\','/');
		caminhoDestino = caminhoDestino.replace('\\','/');
		
		String arquivoExtensao = caminhoOrigem.substring(caminhoOrigem.lastIndexOf("/")+1,caminhoOrigem.length());
		
		caminhoDestino = caminhoDestino+"/"+arquivoExtensao;
		
		File fileOrigem 	= new File(caminhoOrigem);
		File fileDestino 	= new File(caminhoDestino);

		if (!fileOrigem.exists()) {
			throw new FileNotFoundException("File not found: "+caminhoOrigem+" (The system cannot find the file specified)");
		}

		FileChannel sourceChannel = null;
		FileChannel destinationChannel = null;
		
		try {
			sourceChannel = new FileInputStream(fileOrigem).getChannel();
			destinationChannel = new FileOutputStream(fileDestino).getChannel();
			sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
		}
		finally {
			if (sourceChannel != null && sourceChannel.isOpen())
				sourceChannel.close();
			if (destinationChannel != null && destinationChannel.isOpen())
				destinationChannel.close();
		}
	}
	
	/**
	 * @Description: move o arquivo para o diretório informado
	 * @param caminhoOrigem
	 * @param caminhoDestino
	 * @throws IOException
	 */
	public static void moveFile(String caminhoOrigem, String caminhoDestino)
												 throws IOException {
		
		copyFile(caminhoOrigem,caminhoDestino);
		FileUtils.deleteQuietly(new File(caminhoOrigem));
	}
	
	/**
	 * @Description: Copia arquivo para o diretório informado.
	 * Mantém até três paths de backup por arquivo, reaproveitando o mais antigo.
	 * @param caminhoOrigem  - String
	 * @param caminhoDestino - String
	 * @param caminhoBkp	- String
	 * @throws IOException - 
	 */
	public static void copyFileBkp(String caminhoOrigem, String caminhoDestino
									, String caminhoBkp )
	throws IOException {
		File pathCompletoArquivo = new File(caminhoOrigem);

		if (!pathCompletoArquivo.exists()) {
			throw new FileNotFoundException("File not found: "+caminhoOrigem+" (The system cannot find the file specified)");
		}
		
		String arquivo 			= "";
		String arquivoExtensao 	= "";
		File pathBkp			= null;
		File pathBkpQtd			= null;
		File oldestPathBkp		= null;
		int qtdPathBkp			= 0;
		int QTD_MAX_CONTROLE_BKP	= 2;
		
		caminhoOrigem  	= caminhoOrigem.replace('\\','/');
		caminhoDestino 	= caminhoDestino.replace('\\','/');
		caminhoBkp 		= caminhoBkp.replace('\\','/');
		
		arquivoExtensao = caminhoOrigem.substring(caminhoOrigem.lastIndexOf("/")+1
																,caminhoOrigem.length());
		
		arquivo = arquivoExtensao;
		if (arquivoExtensao.lastIndexOf(".")>0) {
			arquivo = arquivoExtensao.substring(0,arquivoExtensao.lastIndexOf("."));
		}
		
		caminhoBkp = caminhoBkp+"/"+arquivo;
		pathBkp = new File(caminhoBkp);
		
		//verifica quantos paths de backup existem para o arquivo, recupera o mais antigo
		if (pathBkp.exists()) {
			File[] files = pathBkp.listFiles();
			for (int i = 0; i < files.length; i++)
			{
			  File fileBkp = files[i];
			  if (fileBkp.isDirectory()) {
				  qtdPathBkp++;
				  if ((oldestPathBkp == null) 
						  || (fileBkp.lastModified() < oldestPathBkp.lastModified())) {
					  oldestPathBkp = fileBkp;
				  } 
			  }
			}
		} 
		
		//controle da quantidade de paths de backup, se for menor ou igual, cria um path novo
		//se for maior, recria o path mais antigo vazio.
		if (qtdPathBkp<=QTD_MAX_CONTROLE_BKP) {
			caminhoBkp += "/"+arquivo+"_"+(qtdPathBkp+1);
			pathBkpQtd = new File(caminhoBkp);
			if (!pathBkpQtd.exists()) {		  
				pathBkpQtd.mkdirs();
			}			
		} else {//remove o path antigo e cria ele novamente vazio
			FileUtils.deleteDirectory(oldestPathBkp);
			oldestPathBkp.mkdirs();
			caminhoBkp = oldestPathBkp.getAbsolutePath();
		}
		
		//realiza a copia dos arquivos para o backup
		copyFile(caminhoOrigem,caminhoBkp);
		
		//realiza a copia dos arquivos para o destino
		copyFile(caminhoOrigem,caminhoDestino);
	}
	
	public static void moveFileBkp(String caminhoOrigem, String caminhoDestino
									, String caminhoBkp)
										 throws IOException {
		
		copyFileBkp(caminhoOrigem,caminhoDestino, caminhoBkp);
		FileUtils.deleteQuietly(new File(caminhoOrigem));
	}
}
