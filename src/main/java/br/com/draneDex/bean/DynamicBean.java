/*
 * Stores named values in a commons-beanutils dynamic bean that is rebuilt on every set call. The
 * ValueAux list is the real store: set drops any entry with the same id, appends the new one, then
 * builds a fresh BasicDynaClass whose properties are all typed Object and copies every stored
 * value into a new DynaBean. The typed getters read that latest bean and cast, so at least one set
 * must come before any getter, since dynaBean is null until then.
 */
package br.com.draneDex.bean;

import java.math.BigDecimal;
import java.sql.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.BasicDynaBean;
import org.apache.commons.beanutils.BasicDynaClass;
import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;

/**
 * 
 * @Description: Bean com propriedades dinâmicas. Cada chamada a set
 * recria a classe dinâmica com todas as propriedades já informadas.
 * 
 */

public class DynamicBean {
	BasicDynaClass basicDynaClass;
	DynaProperty dynaProperty;
	DynaProperty[] dynaProperties;
	DynaBean dynaBean;
	ValueAux valueAux;

	int iIndex;
	List<ValueAux> listDynaProperty = new ArrayList<ValueAux>();

	public DynamicBean() {
	}

	public void set(String strId, Object oValue)
			throws IllegalAccessException, InstantiationException {
		// Removing an existing id before appending moves a re-set property to the end of the list,
		// so the order follows the latest set of each id.
		for (int i = 0; i < listDynaProperty.size(); i++) {
			if (listDynaProperty.get(i).getStrId().equals(strId)) {
				listDynaProperty.remove(i);
				break;
			}
		}

		valueAux = new ValueAux();
		valueAux.setStrId(strId);
		valueAux.setValue(oValue);
		listDynaProperty.add(valueAux);

		dynaProperties = new DynaProperty[listDynaProperty.size()];
		iIndex = 0;
		for (ValueAux aux : listDynaProperty) {
			dynaProperty = new DynaProperty(aux.getStrId(), Object.class);
			dynaProperties[iIndex] = dynaProperty;
			++iIndex;
		}

		basicDynaClass = new BasicDynaClass("DynamicBean",
				BasicDynaBean.class, dynaProperties);

		// Replaying every stored value is needed because the new instance starts empty and nothing
		// is carried over from the previous bean.
		dynaBean = basicDynaClass.newInstance();
		for (ValueAux aux : listDynaProperty) {
			dynaBean.set(aux.getStrId(), aux.getValue());
		}
	}

	public Object get(String strId) {
		return dynaBean.get(strId);
	}

	public Array getArray(String strId) {
		return (Array) dynaBean.get(strId);
	}

	public BigDecimal getBigDecimal(String strId) {
		return (BigDecimal) dynaBean.get(strId);
	}

	/**
	 * Primitive getters unbox the stored wrapper, so a stored null throws a NullPointerException
	 * instead of returning a default.
	 */
	public boolean getBoolean(String strId) {
		return (Boolean) dynaBean.get(strId);
	}

	public byte getByte(String strId) {
		return (Byte) dynaBean.get(strId);
	}

	public Date getDate(String strId) {
		return (Date) dynaBean.get(strId);
	}

	public Double getDouble(String strId) {
		return (Double) dynaBean.get(strId);
	}

	public Float getFloat(String strId) {
		return (Float) dynaBean.get(strId);
	}

	public int getInt(String strId) {
		return (Integer) dynaBean.get(strId);
	}

	public Long getLong(String strId) {
		return (Long) dynaBean.get(strId);
	}

	public String getString(String strId) {
		return (String) dynaBean.get(strId);
	}

	private class ValueAux {
		String strId;
		Object oValue;

		public ValueAux() {
		}

		public void setStrId(String strId) {
			this.strId = strId;
		}

		public String getStrId() {
			return strId;
		}

		public void setValue(Object oValue) {
			this.oValue = oValue;
		}

		public Object getValue() {
			return oValue;
		}
	}
}
