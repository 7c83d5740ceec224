package br.com.draneDex.bean;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class DynamicBeanTest {

	@Test
	public void defineSubstituiELeTipado() throws Exception {
		DynamicBean bean = new DynamicBean();
		bean.set("nome", "x");
		bean.set("qtde", 1);
		bean.set("valor", new BigDecimal("2.50"));
		bean.set("nome", "y");
		assertEquals("y", bean.getString("nome"));
		assertEquals(1, bean.getInt("qtde"));
		assertEquals(new BigDecimal("2.50"), bean.getBigDecimal("valor"));
	}
}
