package br.com.draneDex.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

/**
 * Métodos utilitários para realização da transformação do XML para Objeto e de Objeto para XML.
 * 
 * @param <T> o tipo da classe que será feito o processo.
 */
public class UtilXml<T> {
	
	/**
	 * Método que tranforma um objeto em uma String no padrão XML
	 * 
	 * @param obj Classe Referencia
	 * @param strEncoding encoding do XML
	 * @return String contendo o XML.
	 * @throws Exception
	 */
	public String marshal(T obj, String strEncoding)
			throws Exception {

		JAXBContext context = JAXBContext.newInstance(obj.getClass());
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty("jaxb.encoding", strEncoding); //ISO-8859-1     Support for the "UTF-8" Java encoding is required. Support for other (Java) encodings is optional.
		marshaller.setProperty("jaxb.fragment", Boolean.FALSE);
		marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
		StringWriter osw = new StringWriter();
		marshaller.marshal(obj, osw);
		String strXml = osw.toString().replaceAll("&lt;", "<");
		strXml = strXml.replaceAll("&gt;", ">"); 
		strXml = strXml.replaceAll("&amp;", "&");
		strXml = new String(strXml.getBytes(strEncoding), strEncoding);

		return strXml;
	}
	
	/**
	 *  Método que tranforma uma String no padrão XML em uma Classe passada por parâmetro
	 *  
	 * @param classe
	 * @param xml 
	 * @return Objeto que foi parseado a partir do XML.
	 * @throws Exception
	 */
	public T unmarshal(Class<T> classe, String xml) throws Exception {
		T obj = classe.newInstance();		
	    JAXBContext context = JAXBContext.newInstance(classe);
	    Unmarshaller unmarshaller = context.createUnmarshaller();
	    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
	    // desabilita DTD e entidades externas
	    xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
	    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	    obj = unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(new StringReader( xml )), classe).getValue();
	    return obj;
	}
}
