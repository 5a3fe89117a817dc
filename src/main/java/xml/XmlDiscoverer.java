package xml;

import com.promax.util.VersionInfo;

import dttvslots.DttvModel;
import dttvslots.DttvOptions;
import dttvslots.ModuleDiscoverer;

import java.io.IOException;
import java.text.ParseException;

import uxparser.XElem;

/**
 * Se encarga como plugin del mapeado de cuantos aspectos de configuración
 * "discovery" puedan ser obtenidos de un módulo DTTV.
 * 
 */
public class XmlDiscoverer
	implements ModuleDiscoverer
{
	//Usada en respuesta al método discoverModuleOptions
	private static final DttvOptions[] EMPTY_OPTIONS_SET = new DttvOptions[] { };

	private XElem
			_slotEl;	//Elemento XML Slot.
	/**
	 * Found on the first lookup and cached, so it is null until then.
	 */
	private XElem[]
			_modulesEls;//Elementos XML en slot de módulos.

	/**Constructor.
	 * @param slotEl Representación XML del slot asociado.
	 * @throw NullPointerException si no se suministra el slot XML.
	 */
	public XmlDiscoverer(XElem slotEl)
	{
		if (null == slotEl) throw new NullPointerException();

		_slotEl = slotEl;
		_modulesEls = null;
	} //XmlDiscoverer

	/*Implementación de ModuleDiscoverer*/

	public String discoverModuleName(Integer moduleIdx) throws IOException, ParseException
	{
		XElem modEl;

		// moduleIdx is unboxed here, so a null index throws NullPointerException.
		modEl = getModuleEl(moduleIdx);

		return XmlNode.getAttrStrValue(modEl, "name", true);
	} //discoverModuleName

	public VersionInfo discoverModuleVersion(Integer moduleIdx,
											 boolean extendedForm) 
		throws IOException, ParseException
	{
		XElem modEl;
		String verStr;

		modEl = getModuleEl(moduleIdx);
		verStr = XmlNode.getAttrStrValue(modEl, "version", true);

		return new VersionInfo(verStr);
	} //discoverModuleVersion

	public DttvOptions[] discoverModuleOptions(Integer moduleIdx, DttvModel model)
		throws IOException, ParseException
	{
		// Always the same shared empty array, so no options are read from the XML.
		return EMPTY_OPTIONS_SET;
	} //discoverModuleOptions

	/**Obtiene el elemento XML de un módulo del slot.
	 * @param moduleIdx Índice cero-based del módulo.
	 * @return XElem con el módulo localizado en el slot XML.
	 * @throw IOException Si el índice del módulo está fuera de rango.
	 * @throw ParseException Por errores en la búsqueda de los módulos en el slot XML.
	 */
	private XElem getModuleEl(int moduleIdx) throws IOException, ParseException
	{
		// The search runs only once per instance, and later calls reuse the cached array.
		if (null == _modulesEls)
			_modulesEls = XmlNode.search(_slotEl,
										 "MODULE",
										 null,
										 null,
										 "module");

		// A negative or too-large index is reported as IOException.
		if ((0 > moduleIdx)||(_modulesEls.length <= moduleIdx))
			throw new IOException();

		return _modulesEls[moduleIdx];

	} //getModuleEl
} //XmlDiscoverer
