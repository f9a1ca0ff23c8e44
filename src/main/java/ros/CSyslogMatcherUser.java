package ros;

import java.util.regex.Matcher;

/**
 * A user-defined syslog rule. m holds the match of the last line tried.
 */
public class CSyslogMatcherUser {
	public int id;
	public CSyslogMatcher matcher;
	public Matcher m;

	public CSyslogMatcherUser(int id, CSyslogMatcher matcher) {
		this.id = id;
		this.matcher = matcher;
	}

	public boolean match(String line) {
		m = matcher.pattern.matcher(line);
		return m.find();
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return id + " " + matcher;
	}
}
