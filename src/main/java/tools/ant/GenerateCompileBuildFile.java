/*
 * Builds up a compile build file for one installation, one source folder and one library folder
 * per call. The first call for an installation in a project run writes the file fresh from the
 * "build-compile.xml" template if the target or the properties file is missing, or if the
 * properties file is newer than the target. It then sets the project property
 * "first.on.<installation>" so that later calls skip the template and only append to the file.
 * Each call adds a src entry inside javac and a jar fileset inside the modules class path.
 */
package tools.ant;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;

/**
 *  Adds the necessary sources to the build file,
 *  and adds the library directory to the modules class path.
 */
public class GenerateCompileBuildFile extends TemplatedFileGenerator {

    /**
     * The %s becomes libFolder, and the pattern picks up only jar files lying directly in that
     * folder.
     */
    private final String LIB_FILESET_ENTRY = "<fileset dir=\"%s\">\n<include name=\"*.jar\" />\n</fileset>\n";
	private File targetAntFile;
	private String sourceFolder;
	private String libFolder;
	private String installation;
	private File propertiesFile;

	public void setTargetAntFile(File targetAntFile) {
		this.targetAntFile = targetAntFile;
	}

	public void setSourceFolder(String sourceFolder) {
		this.sourceFolder = sourceFolder;
	}

	public void setInstallation(String installation) {
		this.installation = installation;
	}

	public void setPropertiesFile(File propertiesFile) {
		this.propertiesFile = propertiesFile;
	}

	public void setLibFolder(String libFolder) {
		this.libFolder = libFolder;
	}

	@Override
	public void execute() throws BuildException {
		super.execute();
		try {
			if(getProject().getProperty("first.on." + installation) == null){
				if(!targetAntFile.exists() || !propertiesFile.exists() || FileUtils.isFileNewer(propertiesFile, targetAntFile)){
					// Only the presence of this property matters; its value is never read.
					getProject().setProperty("first.on." + installation, "Something");
					FileUtils.writeStringToFile(targetAntFile, loadTemplate("build-compile.xml", installation));
				}else{
				    log("Compile ant file is up to date, nothing to do here.");
				    return;
				}
			}
			String buildFile = FileUtils.readFileToString(targetAntFile);

			//Add source entry
			buildFile = buildFile.replace("</javac>",	"    <src path=\"" + sourceFolder + "\"/>\n" +
			                                            "\t\t</javac>");

		    //Add the library
		    int beginModulesLibs = buildFile.indexOf("<path id=\"modules.class.path.ref\"");
		    // The search for the closing tag starts at the path element's opening tag, so the
		    // slice holds just that element.
		    int endModulesLibs = buildFile.indexOf("</path>",beginModulesLibs) + "</path>".length();
		    String oldLibs = buildFile.substring(beginModulesLibs, endModulesLibs);
		    String newLibs = oldLibs.replace("</path>",String.format(LIB_FILESET_ENTRY,libFolder) + "</path>");
		    buildFile = buildFile.replace(oldLibs,newLibs);

			FileUtils.writeStringToFile(targetAntFile, buildFile);

		} catch (IOException e) {
			throw new BuildException("Error writing compile build file",e);
		}
	}

}
