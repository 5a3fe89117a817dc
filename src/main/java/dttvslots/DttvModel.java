/*
 * Loads the module models from the models.xml resource on first use and keeps them by name for the
 * life of the class. Each MODEL element becomes a DttvModel holding one FeatureModel per FEATURE
 * element, and each FeatureModel turns its FIELD elements, with their child constraint elements,
 * into Field objects. FeatureModel parses its fields once while the model loads, so a bad
 * description fails at load time, and then again in each create call, so every Feature gets its
 * own fields.
 */
package dttvslots;

import dttvfeatures.Feature;

import dttvfields.BooleanField;
import dttvfields.ComputationConstraint;
import dttvfields.Constraint;
import dttvfields.EnumField;
import dttvfields.Field;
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

import dttvmodules.Module;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uxparser.XElem;

import xml.XmlNode;

/**
 * One kind of module, read from the model file models.xml beside this class: its features with
 * their type numbers, which are dynamic and which field counts them, and their fields.
 */
public class DttvModel {
	/**
	 * Model name to model, built once by get; it stays null until a load finishes, and a later
	 * MODEL with the same name replaces an earlier one.
	 */
	private static Map<String, DttvModel> _models;

	private final String _name;
	private final List<FeatureModel> _features = new ArrayList<FeatureModel>();

	private DttvModel(XElem modelEl) throws ParseException {
		_name = XmlNode.getAttrStrValue(modelEl, "name", true);
		for (XElem featEl : XmlNode.search(modelEl, "FEATURE", null, null, "feature")) {
			_features.add(new FeatureModel(featEl));
		}
	}

	/**
	 * @return the model of that module name, or null when there is none
	 */
	public static synchronized DttvModel get(String name) throws IOException, ParseException {
		// The lock lets only one thread load the models, and the map is published only after every
		// model has parsed, so a failed load leaves _models null and the next call tries again.
		if (null == _models) {
			Map<String, DttvModel> models = new HashMap<String, DttvModel>();
			try (InputStream in = DttvModel.class.getResourceAsStream("models.xml")) {
				for (XElem el : XmlNode.search(XElem.read(in), "MODEL", null, null, "model")) {
					DttvModel model = new DttvModel(el);
					models.put(model.getName(), model);
				}
			}
			_models = models;
		}
		return _models.get(name);
	}

	public String getName() {
		return _name;
	}

	public List<FeatureModel> getFeatures() {
		return _features;
	}

	/**
	 * A feature of the model.
	 */
	public static class FeatureModel {
		private final XElem _el;
		private final int _type;
		private final boolean _dynamic;

		private FeatureModel(XElem el) throws ParseException {
			_el = el;
			// A missing type attribute throws ParseException, and text that is not a whole number
			// throws NumberFormatException.
			_type = Integer.parseInt(XmlNode.getAttrStrValue(el, "type", true));
			// A feature is dynamic only when it names a countField; getCountType and getCountField
			// are meant for those features.
			_dynamic = null != el.getAttr("countField");
			// The fields are built and thrown away here so that an unknown kind, a missing enum
			// class or a bad constraint throws while the model loads rather than later in create.
			createFields();
		}

		public int getType() {
			return _type;
		}

		public boolean isDynamic() {
			return _dynamic;
		}

		/**
		 * @return the type of the feature whose field counts this dynamic feature
		 */
		public int getCountType() {
			// Integer.parseInt throws NumberFormatException when countType is absent, so only a
			// dynamic feature's model should call this.
			return Integer.parseInt(_el.getAttr("countType"));
		}

		public String getCountField() {
			return _el.getAttr("countField");
		}

		/**
		 * @return a new feature of this model, without values
		 */
		public Feature create(Module owner) {
			try {
				// The fields are built again on each call so that two features of the same model
				// never share Field objects or their values.
				return new Feature(_type, owner, _dynamic, createFields());
			} catch (ParseException e) {
				// The constructor has already built the fields once.
				throw new IllegalStateException(e);
			}
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		private List<Field> createFields() throws ParseException {
			List<Field> fields = new ArrayList<Field>();
			for (XElem el : XmlNode.search(_el, "FIELD", null, null, "field")) {
				String name = XmlNode.getAttrStrValue(el, "name", true);
				// Any readOnly value other than exactly "true", including "TRUE" or a missing
				// attribute, leaves the field writable.
				boolean writable = !"true".equals(el.getAttr("readOnly"));
				Field f;
				switch (XmlNode.getAttrStrValue(el, "kind", true)) {
				case "Integer": f = new IntegerField(name, writable); break;
				case "Float": f = new FloatField(name, writable); break;
				case "Boolean": f = new BooleanField(name, writable); break;
				case "String": f = new StringField(name, writable); break;
				case "IntegersArray": f = new IntegersArrayField(name, writable); break;
				case "ServicesList": f = new ServicesListField(name, writable); break;
				case "SidsToIntMap": f = new SidsToIntMapField(name, writable); break;
				case "SelectedSrvs":
					f = new SelectedSrvsField(name, writable, XmlNode.getAttrStrValue(el, "available", true));
					break;
				case "Enum":
					try {
						f = new EnumField(name, writable, Class.forName(XmlNode.getAttrStrValue(el, "enum", true)));
					} catch (ClassNotFoundException e) {
						throw new ParseException("No enum for field " + name, 0);
					}
					break;
				default:
					throw new ParseException("Unknown kind of field " + name, 0);
				}
				// Every child element of FIELD is taken as a constraint, in document order, and an
				// unknown element name throws ParseException.
				for (XElem c : el.getChildren()) {
					f.addConstraint(createConstraint(c, f));
				}
				fields.add(f);
			}
			return fields;
		}

		private static Constraint createConstraint(XElem el, Field field) throws ParseException {
			switch (el.getName()) {
			case "INTERVAL":
				// Either bound may be left out and is then passed as null.
				return new IntervalConstraint(number(el.getAttr("min")), number(el.getAttr("max")));
			case "LEN":
				return new LenConstraint(Integer.valueOf(XmlNode.getAttrStrValue(el, "max", true)));
			case "SET":
				List<Object> set = new ArrayList<Object>();
				// The values are split on commas without trimming and each piece goes through the
				// field's own parse, so " 2" keeps its space.
				for (String s : XmlNode.getAttrStrValue(el, "values", true).split(",")) {
					set.add(field.parse(s));
				}
				return new SetConstraint(set);
			case "IPTYPE":
				return new IpTypeConstraint(XmlNode.getAttrStrValue(el, "type", true));
			case "COMPUTATION":
				// Unlike INTERVAL, the bounds and description go through as raw text, and any of
				// them may be null.
				return new ComputationConstraint(field, el.getAttr("min"), el.getAttr("max"), el.getAttr("descr"));
			default:
				throw new ParseException("Unknown constraint " + el.getName(), 0);
			}
		}

		private static Number number(String text) {
			if (null == text) return null;
			// A dot picks Float and anything else Integer, so "0.5" gives Float 0.5 and "10" gives
			// Integer 10.
			return text.contains(".") ? (Number) Float.valueOf(text) : (Number) Integer.valueOf(text);
		}
	}
}
