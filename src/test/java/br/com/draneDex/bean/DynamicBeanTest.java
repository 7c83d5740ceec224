/*
 * Checks that DynamicBean keeps the last value set for a name and returns each value through its
 * typed getter.
 */
package br.com.draneDex.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;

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
		// A proxy answering every call with null yields a java.sql.Array without a database;
		// assertSame requires the identical object back.
		Array lista = (Array) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Array.class}, (o, m, a) -> null);
		bean.set("lista", lista);
		assertSame(lista, bean.getArray("lista"));
	}
}
