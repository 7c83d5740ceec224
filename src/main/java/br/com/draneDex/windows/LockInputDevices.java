package br.com.draneDex.windows;

public class LockInputDevices
{
	/**
	 * Construtor
	 */
	public LockInputDevices()
	{
		// carrega a biblioteca nativa
		System.loadLibrary("lib/JNativeCpp");
	}
	
	/**
	 * Lock (sem implementação)
	 * @param blnOpcao - boolean
	 * @throws Exception
	 */
	public void lock(boolean blnOpcao) throws Exception
	{
	}
}
