package tools.ant;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.Task;

/**
 *  Base of the tasks that write a file from a template shipped
 *  beside this class (tools/ant/ on the class path).
 */
public abstract class TemplatedFileGenerator extends Task {

    private static final String INSTALLATION_TOKEN = "@installation@";

    /**
     *  Returns the text of the named template.
     */
    protected String loadTemplate(String name) throws IOException {
        // Class loader resource names are taken from the class path root, so the path carries no
        // leading slash.
        return IOUtils.resourceToString("tools/ant/" + name, StandardCharsets.UTF_8, TemplatedFileGenerator.class.getClassLoader());
    }

    /**
     *  Returns the text of the named template with the installation's name in place of @installation@.
     */
    protected String loadTemplate(String name, String installation) throws IOException {
        // Every occurrence is replaced as literal text, not as a regex; a null installation throws
        // NullPointerException.
        return loadTemplate(name).replace(INSTALLATION_TOKEN, installation);
    }

}
