package br.com.draneDex.log;

import br.com.draneDex.format.Data;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

/**
 * Responsável por criar log's na aplicação.
 *
 */
public class Log {
	
	private static final EnhancedPatternLayout enhancedPatternLayout = new EnhancedPatternLayout("%r [%t] %p %c %x - %m%n");
	public  static Logger		   logger		 	  				 = Logger.getLogger(Log.class);
	
	public 	static String   strTimeZone            = "America/Sao_Paulo";
	public  static String   strLayoutPadrao        = "%d{dd/MM/yyyy - HH:mm:ss }{"+ strTimeZone +"} %p - >> %m%n";
	public 	static String   strCaminhoArquivo 	  = "./log/";
	public 	static String   strNomeArquivo 	      = "Log.log";
	public 	static String   strlevel 		 	  = "TRACE";
	public  static Integer  iQtdeArquivos         = 5;
	public 	static String   strTamanhoMaxArquivo  = "10MB";
	
	private static final String TRACE     = "TRACE:";
	private static final String EXCEPTION = "EXCEPTION:";

	public static void initialize() throws IOException {
		
		// Remove os Appenders do root logger e aplica a configuração básica do log4j
		Log.logger.getRootLogger().removeAllAppenders();
		BasicConfigurator.configure();
		
		Log.logger.removeAllAppenders();
		Log.logger.getRootLogger().setLevel(Level.ERROR);
		
		if (strlevel.equalsIgnoreCase("OFF")) {
			//OFF - The highest possible rank and is intended to turn off logging.
			Log.logger.setLevel(Level.OFF);
		} else if ( strlevel.equalsIgnoreCase("TRACE") ) {
			//TRACE - The TRACE Level designates finer-grained informational events than the DEBUG
			Log.logger.setLevel(Level.TRACE);
		} else if ( strlevel.equalsIgnoreCase("DEBUG") ) {
			//DEBUG - Designates fine-grained informational events that are most useful to debug an application.
		   	Log.logger.setLevel(Level.DEBUG);
		} else if ( strlevel.equalsIgnoreCase("INFO")) {
			//INFO - Designates informational messages that highlight the progress of the application at coarse-grained level.
			Log.logger.setLevel(Level.INFO);
		} else if ( strlevel.equalsIgnoreCase("WARN") ) {
			//WARN - Designates potentially harmful situations.
			Log.logger.setLevel(Level.WARN);
		} else if ( strlevel.equalsIgnoreCase("ERROR") ) {
			//ERROR -Designates error events that might still allow the application to continue running.
			Log.logger.setLevel(Level.ERROR);
		} else {
			//FATAL - Designates very severe error events that will presumably lead the application to abort.
			Log.logger.setLevel(Level.FATAL);
		}

		enhancedPatternLayout.setConversionPattern(strLayoutPadrao);
		
		RollingFileAppender rollingFileAppender = new RollingFileAppender(enhancedPatternLayout, strCaminhoArquivo + strNomeArquivo);
		rollingFileAppender.setMaxBackupIndex(iQtdeArquivos);
		rollingFileAppender.setMaxFileSize(strTamanhoMaxArquivo);
		
		Log.logger.addAppender(rollingFileAppender);
	}
	
	public static void trace(String strMensagem){
		logger.trace(strMensagem);
	}
	
	public static void debug(String strMensagem){
		logger.debug(strMensagem);
	}
	
	public static void info(String strMensagem){
		logger.info(strMensagem);
	}
	
	public static void warn(String strMensagem){
		logger.warn(strMensagem);
	}
	
	public static void error(String strMensagem, String strCodigo, Exception exception){
		
		String msgErro = (null == strCodigo ? "000" : strCodigo) + " " + strMensagem +
				System.getProperty("line.separator") +
				EXCEPTION + System.getProperty("line.separator") +
				"    "+ exception.getClass().getName() + " - " + exception.getMessage() + System.getProperty("line.separator") +
				TRACE + System.getProperty("line.separator");
		
		StackTraceElement[] traces = exception.getStackTrace();
			
		for(int i = traces.length; i > 0 ; i--) {
			StackTraceElement trace = traces[i-1];
			msgErro += "    "+ trace.toString() + System.getProperty("line.separator");
		}
		
		logger.error(msgErro);
	}
	
	public static void fatal(String strMensagem, String strCodigo, Exception exception) {
		
		String msgErro = (null == strCodigo ? "000" : strCodigo) + " " + strMensagem +
				System.getProperty("line.separator") +				
				EXCEPTION + System.getProperty("line.separator") +
				"    "+ exception.getClass().getName() + " - " + exception.getMessage() + System.getProperty("line.separator") +
				TRACE + System.getProperty("line.separator");
		
		StackTraceElement[] traces = exception.getStackTrace();
		
		for(int i = traces.length; i > 0 ; i--) {
			StackTraceElement trace = traces[i-1];
			msgErro += "    "+ trace.toString() + System.getProperty("line.separator");
		}
		
		logger.fatal(msgErro);
	}
	
	public static void sysOut(String strMensagem){
		// Escreve no console com data e hora
		System.out.println(Data.getCurrentFullDate() + " >> " + strMensagem);
	}
}
