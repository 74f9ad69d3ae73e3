package tools.ant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

/**
 *  Generates the top-level .classpath for Eclipse. However, it should
 *  be handled with care, since it may erase other srcs and libs
 *  added by the developer to the project.
 */
public class DotClasspathGenerator extends TemplatedFileGenerator {

    private static final String RESET_ACTION = "reset";
    private static final String ADD_SOURCE_ACTION = "source";
    private static final String ADD_LIB_ACTION = "lib";

    private String action;
    private File dotClasspathFile;
    private String srcName;
    private File srcLocation;
    private final List<FileSet> libraries = new ArrayList<FileSet>();

    /**
     *  Sets the action to be taken over the .classpath file.
     *  See RESET_ACTION, ADD_SOURCE_ACTION and ADD_LIB_ACTION for the
     *  available actions.
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     *  Sets the target file to be loaded and altered according to
     *  the action.
     */
    public void setDotClasspathFile(File dotClasspathFile) {
        this.dotClasspathFile = dotClasspathFile;
    }

    /**
     *  Used with the ADD_SOURCE_ACTION.
     */
    public void setSrcName(String folderName) {
        this.srcName = folderName;
    }

    /**
     *  Used with the ADD_SOURCE_ACTION.
     */
    public void setSrcLocation(File srcLocation) {
        this.srcLocation = srcLocation;
    }

    /**
     *  Used with the ADD_LIB_ACTION
     */
    public void addFileset(FileSet fileset) {
        libraries.add(fileset);
    }

    @Override
    public void execute() throws BuildException {
        super.execute();

        try {
            // An action matching none of the three constants leaves the file untouched.
            if (action.equals(RESET_ACTION)) {
                // Reset overwrites the whole file with the template, dropping every entry added by
                // hand.
                FileUtils.writeStringToFile(dotClasspathFile,loadTemplate("dot-classpath-template.xml"));
            } else if (action.equals(ADD_SOURCE_ACTION)) {
                String dotClasspath = FileUtils.readFileToString(dotClasspathFile);
                // The new entry is inserted before the closing tag, so it ends up last.
                // String.replace changes every occurrence, so the file is expected to hold exactly
                // one closing tag.
                dotClasspath = dotClasspath.replace("</classpath>",
                    "    <classpathentry kind=\"src\" path=\"" + computeSrcLocation() + "\"/>\n</classpath>");
                FileUtils.writeStringToFile(dotClasspathFile,dotClasspath);
            } else if (action.equals(ADD_LIB_ACTION)) {
                String dotClasspath = FileUtils.readFileToString(dotClasspathFile);
                for (FileSet fileset : libraries) {
                    // Missing library directories are skipped instead of failing the scan. Each
                    // included file becomes its own exported lib entry, in scanner order.
                    if(fileset.getDir().exists()){
                        DirectoryScanner scanner = fileset.getDirectoryScanner(getProject());
                        String[] files = scanner.getIncludedFiles();
                        for (String filename : files) {
                            dotClasspath = dotClasspath.replace("</classpath>",
                                "    <classpathentry exported=\"true\" kind=\"lib\" path=\"" + computeLibLocation(fileset.getDir(),filename) + "\"/>\n</classpath>");
                        }
                    }
                }
                FileUtils.writeStringToFile(dotClasspathFile,dotClasspath);
            }
        } catch (IOException e) {
            throw new BuildException("Error handling template build files.",e);
        }
    }

    //Path relative to the .classpath folder when the source lies inside it, otherwise the source name
    private String computeSrcLocation() {
        // This is a plain text check on absolute paths. For example, with the .classpath in /p and
        // the source at /p/src/main, the result is src/main.
        if (srcLocation.getAbsolutePath().contains(dotClasspathFile.getParent())) {
            return srcLocation.getAbsolutePath().replace(dotClasspathFile.getParent() + File.separatorChar,"");
        } else {
            return srcName;
        }
    }

    //Library path made relative to the .classpath folder
    private String computeLibLocation(File dir, String filename) {

        String file = new File(dir,filename).getAbsolutePath();
        // A library outside the .classpath folder keeps its absolute path. For example,
        // /p/lib/a.jar becomes lib/a.jar when the .classpath is in /p.
        file = file.replace(dotClasspathFile.getParent() + File.separatorChar,"");

        return file;
    }

}
