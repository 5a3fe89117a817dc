package xml;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import uxparser.XElem;

/**
 * Búsquedas y lectura de atributos en elementos XML.
 * 
 */
public class XmlNode
{
	/**Busca los hijos de un elemento con un nombre y, opcionalmente, un valor de atributo.
	 * @param parent Elemento en el que se busca.
	 * @param tag Nombre de los hijos buscados.
	 * @param attr Atributo que deben tener (null=>indiferente).
	 * @param attrValue Valor que debe tener el atributo.
	 * @param what Descripción de lo buscado, para los mensajes de error.
	 * @return Los hijos encontrados, en orden.
	 * @throw ParseException Si un hijo con ese nombre carece del atributo.
	 */
	public static XElem[] search(XElem parent, String tag, String attr, String attrValue, String what)
		throws ParseException
	{
		List<XElem> found = new ArrayList<XElem>();

		for (XElem el : parent.getChildren())
		{
			if (!tag.equals(el.getName())) continue;
			if ((null == attr) || (attrValue.equals(getAttrStrValue(el, attr, true))))
				found.add(el);
		} //for

		return found.toArray(new XElem[0]);
	} //search

	/**Obtiene el valor de un atributo.
	 * @param el Elemento.
	 * @param attr Nombre del atributo.
	 * @param mandatory true si el atributo debe existir.
	 * @return Valor del atributo, o null si no existe y no es obligatorio.
	 * @throw ParseException Si falta un atributo obligatorio.
	 */
	public static String getAttrStrValue(XElem el, String attr, boolean mandatory) throws ParseException
	{
		String value = el.getAttr(attr);

		if ((null == value) && (mandatory))
			throw new ParseException("Missing attribute " + attr + " in " + el.getName(), 0);

		return value;
	} //getAttrStrValue
} //XmlNode
