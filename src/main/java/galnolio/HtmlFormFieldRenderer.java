/*
 * Turns fields and their constraints into HTML form markup with inline script, through the
 * FieldRenderer callbacks. Each element's id comes from getInputId: the field name plus the
 * feature, module and slot set on this renderer. The script attaches paintDttvValue, refreshValue
 * and, for input elements, getField and dttvSaveValue. The caller may supply paint, save and
 * conflict-checker hooks. When paint or save is null, a render method that needs its own script
 * sets one for that field and clears it afterwards, so it never reaches the next field. Constraint
 * renderers edit markup already in the same builder.
 */
package galnolio;

import dttvfields.BooleanField;
import dttvfields.ComputationConstraint;
import dttvfields.EnumField;
import dttvfields.Field;
import dttvfields.FieldRenderer;
import dttvfields.FloatField;
import dttvfields.IntegerField;
import dttvfields.IntegersArrayField;
import dttvfields.IntervalConstraint;
import dttvfields.IpTypeConstraint;
import dttvfields.LenConstraint;
import dttvfields.SelectedSrvsField;
import dttvfields.ServicesListField;
import dttvfields.SetConstraint;
import dttvfields.SidsToIntMapField;
import dttvfields.StringField;

import java.util.List;

public class HtmlFormFieldRenderer implements FieldRenderer {

	/**
	 * Appended after "obj." so each element can look up its field from its own id.
	 */
	private static final String SCRIPT_GET_FIELD="getField=function(){return getFieldFromInputId(this.id)}\n";
	
	private DttvApplet _applet;
	private int _slotInd;
	private int _moduleInd;
	private int _featType;
	private int _featInd;
	private String _paintDttvValueJsFunc;
	private String _dttvSaveValueJsFunc;
	private String _conflictCheckerJsFunc;
	
	public HtmlFormFieldRenderer(DttvApplet applet, int slotInd, int moduleInd) {
		if (null==applet) throw new NullPointerException();
		_applet=applet;
		_slotInd=slotInd;
		_moduleInd=moduleInd;
		_conflictCheckerJsFunc=null;
		// MAX_VALUE marks that no feature is set yet; ids built before setFeature carry 2147483647
		// for both parts.
		_featInd=Integer.MAX_VALUE;
		_featType=Integer.MAX_VALUE;
		_paintDttvValueJsFunc=null;
		_dttvSaveValueJsFunc=null;
	}
	
	public void setFeature(int featType, int featInd) {
		_featType=featType;
		_featInd=featInd;
	}
	
	public void setConflictChecker(String jsFun) {
		_conflictCheckerJsFunc=jsFun;
	}
	
	public void setPaintDttvValueJsFunc(String jsFunc) {
		_paintDttvValueJsFunc=jsFunc;
	}
	
	public void setDttvSaveValueJsFunc(String jsFunc) {
		_dttvSaveValueJsFunc=jsFunc;
	}
	
	/**
	 * Writes the id as both name and id, a "--" placeholder value, and either disabled or the
	 * given event attribute calling saveUserValue. Returns the id for the script that follows the
	 * element.
	 */
	private String addCommonAttrsAndCloseTag(StringBuilder str, Field field, String onUserUpdate) {
		String fieldInpId=getInputId(field.getName());
		str.append(" name=\"").append(fieldInpId);
		str.append("\" id=\""+fieldInpId+"\" value=\"--\"");
		// One class attribute holds every class, since browsers ignore a second one.
		String cls="";
		if (field.isUserReadOnly()) {
			str.append(" disabled");
			cls=" label";
		} else {
			str.append(' ').append(onUserUpdate).append("=\"saveUserValue(this)\"");			
		}
		// Conflicts are looked up through the applet only when a checker hook is set, and take
		// precedence over userChanged.
		if (null!=_conflictCheckerJsFunc && _applet.conflicts(_slotInd, _moduleInd, _featType, _featInd, field.getName())) {
			cls+=" conflicts";
		} else if (field.isConfigUserChanged()) {
			cls+=" userChanged";
		}
		// With neither class the attribute is omitted; substring(1) drops the leading space, so "
		// label conflicts" becomes "label conflicts".
		if (!cls.isEmpty()) {
			str.append(" class=\"").append(cls.substring(1)).append('"');
		}
		str.append(">\n");
		return fieldInpId;
	}
	
	/**
	 * refreshValue repaints and then, if a checker is set, calls it with this renderer's
	 * coordinates. For checker chk, slot 1, module 2, type 3, index 0 and name freq, the call is
	 * chk(1,2,3,0,'freq').
	 */
	private void addRefreshValueScript(String objName, StringBuilder str, String name){
		str.append(objName).append(".").append("refreshValue=function(fld){this.paintDttvValue(fld);");
		if (null!=_conflictCheckerJsFunc) {
			str.append(_conflictCheckerJsFunc).append('(').append(_slotInd).append(',')
				.append(_moduleInd).append(',').append(_featType).append(',').append(_featInd).append(",'").append(name).append("')");
		}
		str.append("}\n");		
	}
	
	/**
	 * Emitted right after the element, so getElementById finds it. The default paint copies
	 * getValueStr into value, and the default save passes the raw text to setUserValue.
	 */
	private void addInputElementScripting(String elementId, StringBuilder str, String fieldName){
		str.append("<script>var obj=document.getElementById('").append(elementId).append("');\n");
		// create paint function
		str.append("obj.paintDttvValue=");
		if (null!=_paintDttvValueJsFunc) {
			str.append(_paintDttvValueJsFunc);
		} else {
			str.append("function(fld){this.value=fld.getValueStr()}");
		}
		str.append('\n');
		// refresh Value func
		addRefreshValueScript("obj", str, fieldName);
		// create getField getter
		str.append("obj.").append(SCRIPT_GET_FIELD);
		// create save user Value function 
		str.append("obj.").append("dttvSaveValue=");
		if (null!=_dttvSaveValueJsFunc) {
			str.append(_dttvSaveValueJsFunc);
		} else {
			str.append("function(){this.getField().setUserValue(this.value)}\n");
		}
		str.append("</script>\n");
		
		
	}
	
	@Override
	public void render(StringBuilder str, SelectedSrvsField field) {
		// The paint function needs the input id of the linked available-services field, so a field
		// without one throws UnsupportedOperationException.
		if (null==field.getAvailableSrvs()) throw new UnsupportedOperationException();
		String availSrvsId=getInputId(field.getAvailableSrvs().getName());
		String fieldId=getInputId(field.getName());
		str.append("<div style='display:none' id='").append(fieldId).append("'></div>")
		   .append("<script>var obj=document.getElementById('").append(fieldId).append("');\n")
		   .append("obj.paintDttvValue=function(fld){paintSelSrvs('").append(availSrvsId).append("',fld)}\n");
		// refresh value
		addRefreshValueScript("obj", str, field.getName());
		// Walks up from the hidden div to the enclosing form and records this field's id on it.
		str.append("\nvar frmObj=obj.parentNode;while (frmObj.tagName.toUpperCase()!='FORM'){frmObj=frmObj.parentNode}\nfrmObj.selSrvsFieldId='")
		   .append(fieldId).append("';");
		if (field.isConfigUserChanged()) {
			// The userChanged mark goes on the div's parent element, under the configurable
			// attribute name.
			str.append("obj.parentNode.setAttribute('").append(DttvApplet.CLASS_ATTRIBUTE_NAME).append("','userChanged');\n");		
		}
		str.append("</script>\n");
	}
		
	@Override
	public void render(StringBuilder str, ServicesListField field) {
		String fieldId=getInputId(field.getName());
		// The element id also names a global script variable holding the tree, which the paint
		// function passes to paintSrvsTree.
		str.append("<div class=\"group\" id='").append(fieldId).append("'>\n<script>\nvar ").append(fieldId)
		   .append("=new dFTree({name:'").append(fieldId).append("'});\n");
		//paint function
		str.append("var obj=document.getElementById('").append(fieldId)
		   .append("');\nobj.paintDttvValue=function(fld){paintSrvsTree(").append(fieldId).append(",fld,true)}\n");
		// refresh value
		addRefreshValueScript("obj", str, field.getName());
		// A single "--" node is drawn as a placeholder until the first paint.
		str.append('\n').append(fieldId).append(".add(new dNode({id:'").append(fieldId).append("',caption:'").append("--").append("',isFolder:false}),0);\n");
		str.append(fieldId).append(".draw();\n</script>\n</div>\n");
	}
	
	@Override	
	public void render(StringBuilder str, EnumField<? extends Enum> field) {
		// These flags record which hooks this call fills in, so only those are cleared at the end
		// and caller hooks stay in place.
		boolean isSetPaint=(null==_paintDttvValueJsFunc);
		boolean isSetSave=(null==_dttvSaveValueJsFunc);
		str.append("<select ");
		if (isSetPaint) {
			// Selects the option whose value is the ordinal, whichever constants the options list
			// and in whatever order; none is selected for a null value.
			_paintDttvValueJsFunc="function(fld){\nif (null!=fld.getValue()) this.value=fld.getValueOrdinal(); else this.selectedIndex=-1}\n";
		}	
		if (isSetSave) {
			_dttvSaveValueJsFunc="function(){this.getField().setUserValue(parseInt(this.value))}";
		}	
		addInputElementScripting(addCommonAttrsAndCloseTag(str, field, "onchange"), str, field.getName());
		Enum[] avail=field.getAvailableValues();
		StringBuilder values=new StringBuilder();
		for (int i=0; i<avail.length; ++i) {
			values
			.append("\n<option value=\"").append(avail[i].ordinal()).append("\"")
			.append('>').append(avail[i].toString());
		}
		values.append("\n</select>");
		// The options go right after the first '>' in str. That is the end of the select's opening
		// tag only when str held nothing before this element; the script then follows the closing
		// tag.
		str.insert(str.indexOf(">")+1, values.toString());	

		if (isSetPaint) {
			_paintDttvValueJsFunc=null;
		}
		if (isSetSave) {
			_dttvSaveValueJsFunc=null;
		}
	}
	
	
	@Override
	public void render(StringBuilder str, FloatField field) {
		boolean isSetSave=(null==_dttvSaveValueJsFunc);
		str.append("<input type=\"text\" size=\"6\"");
		// The save default is set after the tag is written but before the script, the only part
		// that reads it; painting uses the generic default.
		String fieldId=addCommonAttrsAndCloseTag(str, field, "onchange");
		if (isSetSave) {
			_dttvSaveValueJsFunc="function(){this.getField().setUserValue(parseFloat(this.value))}";
		}	
		addInputElementScripting(fieldId, str, field.getName());
		if (isSetSave) {
			_dttvSaveValueJsFunc=null;
		}
	}
	
	@Override
	public void render(StringBuilder str, IntegerField field) {
		boolean isSetSave=(null==_dttvSaveValueJsFunc);
		if (isSetSave) {
			_dttvSaveValueJsFunc="function(){this.getField().setUserValue(parseInt(this.value))}";
		}	
		str.append("<input type=\"text\" size=\"6\"");
		addInputElementScripting(addCommonAttrsAndCloseTag(str, field, "onchange"), str, field.getName());
		if (isSetSave) {
			_dttvSaveValueJsFunc=null;
		}
	}
	
	@Override
	public void render(StringBuilder str, BooleanField field) {
		boolean isSetPaint=(null==_paintDttvValueJsFunc);
		boolean isSetSave=(null==_dttvSaveValueJsFunc);
		str.append("<input type=\"checkbox\"");
		// The initial checked state comes from the server-side value; a null value leaves the box
		// unchecked.
		if (null!=field.getValue() && field.getValue()) {
			str.append(" checked");
		}
		if (isSetPaint) {
			_paintDttvValueJsFunc="function(fld){\nif (null!=fld.getValue()) this.checked=fld.getValue()"+
								  "}\n";
		}
		if (isSetSave) {
			_dttvSaveValueJsFunc="function(){this.getField().setUserValue(this.checked)}";
		}
		// A checkbox saves on onclick rather than onchange.
		addInputElementScripting(addCommonAttrsAndCloseTag(str, field, "onclick"), str, field.getName());
		if (isSetPaint) {
			_paintDttvValueJsFunc=null;
		}
		if (isSetSave) {
			_dttvSaveValueJsFunc=null;
		}
	}
	
	@Override
	public void render(StringBuilder str, IntegersArrayField field) {
		boolean isSetPaint=(null==_paintDttvValueJsFunc);
		boolean isSetSave=(null==_dttvSaveValueJsFunc);
		// Renders a wrapper div painted by paintArray, then one integer input per current element;
		// a null list leaves the div empty.
		List<Integer> values=field.getValue();
		String fieldId=getInputId(field.getName());
		str.append("<div class=\"group\" id=\"").append(fieldId).append("\">\n")
			.append("<script>\n")
			.append("var obj=document.getElementById('").append(fieldId).append("');\n")
			.append("obj.paintDttvValue=function(fld){paintArray(this.id,fld)}\n");
		addRefreshValueScript("obj", str, field.getName());	
			
		str.append("</script>");
		if (null!=values) {
			for (int i=0; i<values.size(); ++i) {
				// Hooks are rebuilt for each element with its index baked in; i=2 reads
				// fld.getValue().get(2) and saves with setUserValue(2,...). Because they are
				// non-null, the nested IntegerField render keeps them instead of setting its own.
				if (isSetPaint) {
					_paintDttvValueJsFunc="function(fld){\n"+
							  "this.value=(null!=fld.getValue()?fld.getValue().get("+i+"):'--')}\n";
				}
				if (isSetSave) {
					_dttvSaveValueJsFunc="function(){this.getField().setUserValue("+i+",parseInt(this.value))}";
				}
				// Element inputs are named field@i, so ids look like vals@2_fi0_ft3_m2_s1.
				String inputName=getFieldElementName(field.getName(), Integer.toString(i));
				IntegerField fake=new IntegerField(inputName,!field.isUserReadOnly());
				// The hardware value is copied if there is one; otherwise the element gets the
				// user value only when the array was changed by the user.
				if (field.hasHwValue()) {
					fake.setHwValue(values.get(i));
				} else if (field.isConfigUserChanged()) {
					fake.setUserValue(values.get(i));
				}
				// Renders through this same renderer, so the element ids use its current slot,
				// module and feature.
				str.append(fake.render(this, true));
				if (values.size()!=i+1) str.append("<br>");
			}
		}
		str.append("\n</div>\n");
		if (isSetPaint) {
			_paintDttvValueJsFunc=null;
		}
		if (isSetSave) {
			_dttvSaveValueJsFunc=null;
		}

	}
	
	@Override
	public void render(StringBuilder str, StringField field) {
		boolean isSetSave=(null==_dttvSaveValueJsFunc);
		if (isSetSave) {
			_dttvSaveValueJsFunc="function(){this.getField().setUserValue(this.value==''?'':this.value)}";
		}	
		str.append("<input type=\"text\"");
		addInputElementScripting(addCommonAttrsAndCloseTag(str, field, "onchange"), str, field.getName());
		if (isSetSave) {
			_dttvSaveValueJsFunc=null;
		}
		
	}
	
	@Override
	public void render(StringBuilder str, IntervalConstraint constraint, Field field) {
		// Shows the range in parentheses: min 1 and max 10 give (1-10); only min 5 gives (>=5);
		// otherwise (<=max).
		str.append("<br><span class=\"constraint\">(");
		if (null!=constraint.getMin() && null!=constraint.getMax()) {
			str.append(constraint.getMin().toString()).append('-').append(constraint.getMax().toString());	
		} else if (null!=constraint.getMin()) {
			str.append(">=").append(constraint.getMin().toString());	
		} else {
			str.append("<=").append(constraint.getMax().toString());
		}
		str.append(")</span>");				
	}
	

	@Override
	public void render(StringBuilder str, LenConstraint constraint, Field field) {
		String maxLen=constraint.getMaxLength().toString();
		// Offset 6 is just past "<input", so str must begin with the input tag; a max length of 15
		// yields <input maxlength="15" size="15" type=...
		str.insert(6, new StringBuilder(" maxlength=\"").append(maxLen).append("\" size=\"").append(maxLen).append("\""));
	}

	@Override
	public void render(StringBuilder str, SetConstraint constraint, Field field) {
		StringBuilder select=new StringBuilder("<select ");
		// The select gets the same name, id and attributes as the element it replaces, so the
		// script already emitted still binds to it by id.
		addCommonAttrsAndCloseTag(select, field, "onchange");		
		for (Object o:constraint.getSet()) {
			// Enum members take their ordinal as value, matching the enum save hook's parseInt;
			// other members use toString.
			select.append("\n<option value=\"").append(o instanceof Enum?Integer.toString(((Enum)o).ordinal()):o.toString()).append("\"");
			select.append('>').append(o.toString());
		}
		select.append("\n</select>\n");
		// Replaces everything before the first <script>, which is the element the field rendered,
		// and keeps its script.
		int begin=str.indexOf("<script>");
		if (0>begin) {
			begin=str.length(); // no script: replace the whole content
		}
		str.replace(0, begin, select.toString());		
	}
	
	
	
	@Override
	public void render(StringBuilder str, IpTypeConstraint constraint, Field field) {
		// Shows nothing when the constraint has no range text.
		if (null!=constraint.getRangeStr()) {
			str.append("</br><span class=\"constraint\">(")
			   .append(constraint.getRangeStr())
			   .append(")</span>");
		}
	}

	@Override
	public void render(StringBuilder str, ComputationConstraint constraint, Field field) {
		str.append("<br><span class=\"constraint\">(");
		// A description, when present, replaces the dash between min and max or comes before the
		// comparison; min 0, max 100 and descr " to " give (0 to 100).
		if (null!=constraint.getMin() && null!=constraint.getMax()) {
			str.append(constraint.getMin().toString());
			if (null!=constraint.getDescr()) {
				str.append(constraint.getDescr());
			} else {
				str.append('-');
			}
			str.append(constraint.getMax().toString());	
		} else if (null!=constraint.getMin()) {
			if (null!=constraint.getDescr()) {
				str.append(constraint.getDescr());
			}
			str.append(">=").append(constraint.getMin().toString());	
		} else {
			if (null!=constraint.getDescr()) {
				str.append(constraint.getDescr());
			}
			str.append("<=").append(constraint.getMax().toString());
		}
		str.append(")</span>");				
		
	}

	@Override
	public void render(StringBuilder str, SidsToIntMapField field) {
		String fieldId=getInputId(field.getName());
		// Starts as a one-cell "--" table that paintMap redraws.
		str.append("<table id=\"").append(fieldId).append("\" class=\"group\"><tr><td>--</td></tr></table>\n<script>\nvar obj=document.getElementById('").append(fieldId).append("');\n")
			.append("obj.paintDttvValue=function(fld){paintMap(this,fld)}\n")
			.append("obj.").append(SCRIPT_GET_FIELD);
		addRefreshValueScript("obj", str, field.getName());		
		str.append("</script>\n");
	}
	
	/**
	 * Not a FieldRenderer callback; called from the applet, and writes linksCount as a literal
	 * into the paint call.
	 */
	public void renderSrvsBalance(StringBuilder str, SidsToIntMapField field, int linksCount) {
		String fieldId=getInputId(field.getName());
		str.append("<table id=\"").append(fieldId).append("\"><tr><td>--</td></tr></table>\n<script>\nvar obj=document.getElementById('").append(fieldId).append("');\n")
			.append("obj.paintDttvValue=function(fld){paintSrvsBal(this,fld,").append(linksCount).append(")}\n")
			.append("obj.").append(SCRIPT_GET_FIELD);
		addRefreshValueScript("obj", str, field.getName());		
		str.append("</script>\n");
	}


	
	/**
	 * The feature index, feature type, module and slot follow the name, so freq with index 0, type
	 * 3, module 2 and slot 1 gives freq_fi0_ft3_m2_s1.
	 */
	public String getInputId(String name) {
		return new StringBuilder(name).append("_fi").append(_featInd).append("_ft").append(_featType)
		   .append("_m").append(_moduleInd).append("_s").append(_slotInd).toString();
	}
	
	/**
	 * A field name vals and element 2 give vals@2.
	 */
	public String getFieldElementName(String fieldName, String element) {
		return new StringBuilder(fieldName).append('@').append(element).toString();
	}

}
