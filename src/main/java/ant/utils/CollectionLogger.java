/*
 * Logs a whole collection as one info line shaped "prefix [a,b,]", with a comma after every
 * element and "prefix []" when the collection is empty.
 */
package ant.utils;

import java.util.Collection;

import org.apache.commons.logging.Log;

public class CollectionLogger {

	public static void info(Log log,Collection col,String prefix)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(prefix + " [");
		for (Object o : col) {
			sb.append( o+ ","); 
		}
		sb.append("]");
		log.info(sb.toString());
	}
}
