package br.com.draneDex.log;

import br.com.draneDex.dbConfig.GerenciaBD;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Grava o log de exceptions.
 * 
 */
public class InsertError {
	
	private static final String EXCEPTION = "EXCEPTION:";
	private static final String TRACE     = "TRACE:";
	
	private static final int MAX_CARACTER_LOG = 3000;
	
	/**
	 * Monta a string de erro e a grava no histórico do banco de dados
	 * por meio de uma procedure
	 * @param strProcesso - nome do processo/procedure
	 * @param strMensagem - mensagem
	 * @param strCodigo - código do erro
	 * @param exception - exceção propriamente dita
	 * @throws SQLException
	 * @throws Exception
	 */
	public InsertError(String strProcesso, String strMensagem, String strCodigo, Exception exception) throws SQLException, Exception {
		
		insertErroProcedureHist(strProcesso, getStringError(strMensagem, strCodigo, exception));
			
	}
	
	/**
	 * Sem utilidade
	 */
	public InsertError(){}
	
	/**
	 * Monta a string de exception
	 * @param strMensagem
	 * @param strCodigo
	 * @param exception
	 * @return String
	 */
	public static String getStringError (String strMensagem, String strCodigo, Exception exception) {
		
		String msgErro = (null == strCodigo ? "000" : strCodigo) + " " + strMensagem +
				System.getProperty("line.separator") +
				EXCEPTION + System.getProperty("line.separator") +
				"    "+ exception.getClass().getName() + " - " + exception.getMessage() + System.getProperty("line.separator") +
				TRACE + System.getProperty("line.separator");
		
		StackTraceElement[] traces = exception.getStackTrace();
		
		for(int i= traces.length; i > 0 ; i--) {
			StackTraceElement trace = traces[i-1];
			msgErro += "    "+ trace.toString() + System.getProperty("line.separator");
		}
		
		if (msgErro.length() > MAX_CARACTER_LOG){
			msgErro = msgErro.substring(0, MAX_CARACTER_LOG);
		}

		return msgErro;
	}
	
	public static void insertErroProcedureHist (String strProcesso, String strErro) throws SQLException, Exception {
		
		Connection conn = null;
		CallableStatement cstmt = null;
		
		final String SQL_INSERT = "{ call insert_erro(?, ?) }";
		
		try {
			
			conn = GerenciaBD.getInstance().abrirConexao();
			cstmt = conn.prepareCall(SQL_INSERT);
			cstmt.setString(1, strProcesso.toUpperCase());
			cstmt.setString(2, strErro);
			cstmt.execute();
			
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception e) {
			throw e;
		} finally {
			try{
				if ( cstmt != null ) {
					cstmt.close();
				}
			} catch (Exception e) {
				throw e;
			}
			
			try{
				if ( conn != null) {
					GerenciaBD.getInstance().fecharConexao(conn);
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}

}
