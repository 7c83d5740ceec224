/*
 * Checked exception that keeps its constructor message and returns it from getMessage.
 */
package br.com.draneDex.exception;

public class CutraleException extends Exception{
	private String strMsg;
	
	public CutraleException(String strMsg){
		super(strMsg);
		this.strMsg = strMsg;
	}
	
	@Override
	public String getMessage(){
		return strMsg;
	}

}
