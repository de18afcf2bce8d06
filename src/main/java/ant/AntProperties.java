package ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings are read once, when the class is loaded, from ant.properties in the working directory.
 * When the file is absent, property stays null and every getter returns its default.
 */
public class AntProperties {
	private static final Log log = LogFactory.getLog(AntProperties.class);

	private static final String CONFIG_FILE = "ant.properties";

	private static final String HOST_KEY = "antlaunch.host";
	private static final String HOST_DEFAULT = "127.0.0.1";

	private static final String RANDOM_SEED_KEY = "ant.random_seed";
	private static final long RANDOM_SEED_DEFAULT = 65991;

	private static final String EXTERNAL_COMMON_COMPONENTS_KEY = "component.common_list";
	private static final List<Class<? extends AntComponent>> EXTERNAL_COMMON_COMPONENTS_DEFAULT = Collections.emptyList();

	private static final String EXTERNAL_AT_COMPONENTS_KEY = "component.at_list";
	private static final List<Class<? extends AntComponent>> EXTERNAL_AT_COMPONENTS_DEFAULT = Collections.emptyList();

	private static final String EXTERNAL_PF_COMPONENTS_KEY = "component.pf_list";
	private static final List<Class<? extends AntComponent>> EXTERNAL_PF_COMPONENTS_DEFAULT = Collections.emptyList();

	private static final String EXTERNAL_FB_COMPONENTS_KEY = "component.fb_list";
	private static final List<Class<? extends AntComponent>> EXTERNAL_FB_COMPONENTS_DEFAULT = Collections.emptyList();

	private static final String COMMKIT_SIMPLE_KEY = "commkit.simple";
	private static final boolean COMMKIT_SIMPLE_DEFAULT = false;

	private static Properties property = null;

	static {
		final File file = new File(CONFIG_FILE);
		if (file.isFile()) {
			// property is created before load is called, so a read failure can leave it holding
			// whatever was parsed up to that point.
			try (InputStream in = new FileInputStream(file)) {
				property = new Properties();
				property.load(in);
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	/**
	 * Falls back to the loopback address when the key is absent.
	 */
	public static String getHost() {
		if (property == null)
			return HOST_DEFAULT;
		if (property.containsKey(HOST_KEY)) {
			return property.getProperty(HOST_KEY);
		} else
			return HOST_DEFAULT;
	}

	/**
	 * The value is a comma-separated list of fully qualified class names, and empty entries are
	 * skipped. Example: "a.B, ,c.D" yields the classes for a.B and c.D. A name that fails to load,
	 * or a class that is not an AntComponent, is printed and left out rather than aborting. A key
	 * that is present but blank gives an empty list. A new list is built on every call.
	 */
	private static List<Class<? extends AntComponent>> getExternalComponents(String key, List<Class<? extends AntComponent>> defaultList) {
		if (property == null)
			return defaultList;
		if (property.containsKey(key)) {
			List<Class<? extends AntComponent>> ret = new ArrayList<>();
			String tmp = property.getProperty(key);
			for (String s : tmp.split(",")) {
				String c = s.trim();
				if (c == null || c.equals(""))
					continue;
				try {
					Class<?> clazz = Class.forName(c);
					if (!isComponent(clazz)) {
						throw new Exception("class:" + clazz.getName() + " isn't AntComponent");
					}
					// The unchecked cast is backed by the isComponent check above.
					ret.add((Class<? extends AntComponent>) clazz);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return ret;
		} else
			return defaultList;
	}

	public static List<Class<? extends AntComponent>> getExternalCommonComponents() {
		return getExternalComponents(EXTERNAL_COMMON_COMPONENTS_KEY, EXTERNAL_COMMON_COMPONENTS_DEFAULT);
	}

	public static List<Class<? extends AntComponent>> getExternalPFComponents() {
		return getExternalComponents(EXTERNAL_PF_COMPONENTS_KEY, EXTERNAL_PF_COMPONENTS_DEFAULT);
	}

	public static List<Class<? extends AntComponent>> getExternalATComponents() {
		return getExternalComponents(EXTERNAL_AT_COMPONENTS_KEY, EXTERNAL_AT_COMPONENTS_DEFAULT);
	}

	public static List<Class<? extends AntComponent>> getExternalFBComponents() {
		return getExternalComponents(EXTERNAL_FB_COMPONENTS_KEY, EXTERNAL_FB_COMPONENTS_DEFAULT);
	}

	public static long getRandomSeed() {
		if (property == null)
			return RANDOM_SEED_DEFAULT;
		if (property.containsKey(RANDOM_SEED_KEY)) {
			try {
				// A value that does not parse as a long is logged and replaced by the default.
				return Long.parseLong(property.getProperty(RANDOM_SEED_KEY));
			} catch (Exception e) {
				log.error(e);
				return RANDOM_SEED_DEFAULT;
			}
		} else
			return RANDOM_SEED_DEFAULT;
	}

	public static boolean isCommKitSimple() {
		if (property == null)
			return COMMKIT_SIMPLE_DEFAULT;
		if (property.containsKey(COMMKIT_SIMPLE_KEY)) {
			try {
				// Only "true", ignoring case, gives true. Any other present value gives false.
				return Boolean.parseBoolean(property.getProperty(COMMKIT_SIMPLE_KEY));
			} catch (Exception e) {
				log.error(e);
				return COMMKIT_SIMPLE_DEFAULT;
			}
		} else
			return COMMKIT_SIMPLE_DEFAULT;
	}

	private static boolean isComponent(Class<?> clazz) {
		return AntComponent.class.isAssignableFrom(clazz);
	}
}
