package ros;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * A syslog rule's pattern, its type (0 flow record, 1 user binding, 2 syslog event) and the
 * capture group of each field it maps (field names are the CCustomerData.syslog_* constants).
 */
public class CSyslogMatcher {
	public Pattern pattern;
	public int type;
	public HashMap<String, Integer> syslogFieldMatcher;

	public CSyslogMatcher(String pattern, int type, HashMap<String, Integer> syslogFieldMatcher) {
		this.pattern = Pattern.compile(pattern);
		this.type = type;
		this.syslogFieldMatcher = syslogFieldMatcher;
	}

	@Override
	public String toString() {
		return "type " + type + " " + pattern + " " + syslogFieldMatcher;
	}
}
