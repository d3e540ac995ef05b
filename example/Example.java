/*
 * The library's example, doing a web app's part: with the web root's WEB-INF/classes first on the
 * classpath it starts WorkCenter, then for each type id read from standard input, a line each, it
 * prints getPath(typeId) and the text of that file under the web root. example/run starts it.
 * Usage: java -cp WEBROOT/WEB-INF/classes:LIBRARY example/Example.java WEBROOT
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

import com.eltevel.navigation.tool.WorkCenter;

public class Example {

	public static void main(String[] args) throws IOException {
		// args[0] is the web root, and every path getPath gives is resolved under it.
		File webRoot = new File(args[0]);
		WorkCenter center = new WorkCenter();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line = null;
			while ((line = in.readLine()) != null) {
				// Blank lines are skipped rather than parsed.
				if (line.trim().isEmpty()) {
					continue;
				}
				// A line that is not an integer throws NumberFormatException and ends the run, but
				// the finally block still stops the center.
				int typeId = Integer.parseInt(line.trim());
				String path = center.getPath(typeId);
				if (path == null) {
					System.out.println("type " + typeId + ": no template");
				} else {
					System.out.println("type " + typeId + ": " + path);
					// written in velocity.tpl.encoding of navigation.properties
					System.out.println(new String(Files.readAllBytes(new File(webRoot, path)
							.toPath()), "GBK"));
				}
			}
		} finally {
			center.stopWork();
		}
	}
}
