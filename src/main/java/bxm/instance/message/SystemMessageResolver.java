package bxm.instance.message;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves a system message code from the bundle bxm/instance/message/messages: the entries
 * CODE.basic and CODE.detail, formatted with the arguments. An unknown code resolves to itself.
 */
public abstract class SystemMessageResolver {

	private static final String BUNDLE_NAME = "bxm.instance.message.messages";

	public static Message resolveMessage(String code, Object[] basicArgs, Object[] detailArgs, Locale locale) {
		if(locale == null) {
			locale = Locale.getDefault();
		}
		ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale, SystemMessageResolver.class.getClassLoader());
		return new SimpleMessage(code, locale, format(bundle, code + ".basic", code, basicArgs, locale), format(bundle, code + ".detail", code, detailArgs, locale));
	}

	private static String format(ResourceBundle bundle, String key, String code, Object[] args, Locale locale) {
		String pattern;
		try {
			pattern = bundle.getString(key);
		} catch(MissingResourceException e) {
			return code;
		}
		return new MessageFormat(pattern, locale).format(args == null ? new Object[0] : args);
	}
}
