/*
 * Adds CSS @import lines to a head stylesheet, keeping whatever the file already contains and
 * appending one line per file included by each nested fileset whose directory exists. Each URL is
 * the module name, a slash and the file's path relative to its fileset directory, for example
 * module "shop" and file "main.css" give "@import url('shop/main.css');".
 */
package tools.ant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class GenerateHeadCSS extends Task {

    private File headCssFile;
    private String module;
    private final List<FileSet> filesets = new ArrayList<FileSet>();

    public void setModule(String module) {
        this.module = module;
    }

    public void setHeadCssFile(File headCssFile) {
        this.headCssFile = headCssFile;
    }

    public void addFileset(FileSet fileset) {
        filesets.add(fileset);
    }

    @Override
    public void execute() throws BuildException {
        super.execute();
        try {
            StringBuilder result = new StringBuilder();
            // A missing head file is not an error; it is created with only the new import lines.
            if (headCssFile.exists()) {
                result.append(FileUtils.readFileToString(headCssFile));
            }
            for (FileSet fileset : filesets) {
                // A fileset whose directory does not exist is skipped rather than failing the
                // build.
                if (fileset.getDir().exists()) {
                    DirectoryScanner scanner = fileset.getDirectoryScanner(getProject());
                    String[] files = scanner.getIncludedFiles();
                    for (String filename : files) {
                        result.append("@import url('"+module+"/"+filename+"');\n");
                    }
                }
            }
            FileUtils.writeStringToFile(headCssFile, result.toString());
        } catch (IOException e) {
            throw new BuildException("Error writing renders config index", e);
        }
    }

}
