/*
 * A field mapping service ids to integers, parsed from "1=3,2=4".
 */
package dttvfields;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Service id to an integer; the text is "1=3,2=4".
 */
public class SidsToIntMapField extends Field<Map<Integer, Integer>> {
	public SidsToIntMapField(String name, boolean userWritable) {
		super(name, userWritable);
	}

	@Override
	protected void render(FieldRenderer renderer, StringBuilder str) {
		renderer.render(str, this);
	}

	@Override
	public Map<Integer, Integer> parse(String text) throws ParseException {
		// A LinkedHashMap keeps the pairs in text order, so the value formats back the same way.
		Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
		for (Map.Entry<Integer, String> e : toMap(text).entrySet()) {
			// "1=x" fails here, after toMap accepted it.
			map.put(e.getKey(), toInt(e.getValue()));
		}
		return map;
	}
}
