/*
 * Holds the host, port and service identifier that BancoDados.getBancoDadosConfig reads from a
 * tnsnames entry; each field stays null until its setter runs.
 */
package br.com.draneDex.bean;

public class ConfigBD {
	private String bdHost;
	private Integer bdPorta;
	private String bdSid;

	public void setBdHost(String bdHost) {
		this.bdHost = bdHost;
	}

	public String getBdHost() {
		return bdHost;
	}

	public void setBdPorta(Integer bdPorta) {
		this.bdPorta = bdPorta;
	}

	public Integer getBdPorta() {
		return bdPorta;
	}

	public void setBdSid(String bdSid) {
		this.bdSid = bdSid;
	}

	public String getBdSid() {
		return bdSid;
	}

}
