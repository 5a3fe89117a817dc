package dttvfields;

/**
 * The type of an IP address: "multicast", "unicast" or "any".
 */
public class IpTypeConstraint implements Constraint {
	private final String _ipType;

	public IpTypeConstraint(String ipType) {
		_ipType = ipType;
	}

	/**
	 * @return the address range of the IP type, null for any
	 */
	public String getRangeStr() {
		switch (_ipType) {
		case "multicast":
			return "224.0.0.0-239.255.255.255";
		case "unicast":
			return "1.0.0.0-223.255.255.255";
		default:
			return null;
		}
	}

	@Override
	public void render(FieldRenderer renderer, StringBuilder str, Field field) {
		renderer.render(str, this, field);
	}
}
