/*
 * Runs the Ant tasks through a build.xml taken from the test class path: each test executes one of
 * its targets (webxml, headcss, classpath, compilefile) and checks the files written into a fresh
 * work folder. setUp makes that folder and calls configure, which loads the project and sets its
 * work, outside and fragments properties. Tests needing other fragments call configure again,
 * because configureProject starts a new project without the earlier properties. Up-to-date checks
 * are tested by dating outputs ahead of their inputs and running the target again.
 */
package tools.ant;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  Runs each task as a user's build file does: build.xml declares them with taskdef.
 */
public class AntTasksTest {

    /**
     * Each test gets a new temporary root, so work never carries files over from another test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the current project and captures its log, which tests read after executeTarget.
     */
    @Rule
    public final BuildFileRule buildRule = new BuildFileRule();

    private File work;

    @Before
    public void setUp() throws Exception {
        work = folder.newFolder("work");
        // The webxml resource folder holds the core and module fragments used by default.
        configure(new File(getClass().getResource("webxml").toURI()));
    }

    private void configure(File fragments) throws Exception {
        // The project is parsed anew here, so the properties below must be set after it on every
        // call.
        buildRule.configureProject(new File(getClass().getResource("build.xml").toURI()).getPath());
        buildRule.getProject().setProperty("work", work.getPath());
        buildRule.getProject().setProperty("outside", new File(folder.getRoot(), "outside").getPath());
        buildRule.getProject().setProperty("fragments", fragments.getPath());
    }

    private String read(String name) throws IOException {
        return FileUtils.readFileToString(new File(work, name), UTF_8);
    }

    @Test
    public void mergesModuleFragmentsOverTheCoreUnlessUpToDate() throws Exception {
        // Module fragments should win where they define the same servlet, mapping, tag library or
        // filter as the core, while core entries with no counterpart, such as core.StaticServlet
        // and the display name, stay.
        buildRule.executeTarget("webxml");
        String webXml = read("web.xml");
        for (String kept : Arrays.asList("forum.MainServlet", "/forum/main", "forum-tags", "blog.AuthFilter", "/blog/*",
                "core.StaticServlet", "<display-name>core</display-name>")) {
            assertTrue(kept, webXml.contains(kept));
        }
        for (String replaced : Arrays.asList("core.MainServlet", "/core/main", "core-tags", "core.AuthFilter", "/core/*")) {
            assertFalse(replaced, webXml.contains(replaced));
        }

        File target = new File(work, "web.xml");
        FileUtils.writeStringToFile(target, "untouched", UTF_8);
        // Dated a minute ahead, the target is newer than every fragment, so the second run must
        // leave its text as written.
        target.setLastModified(System.currentTimeMillis() + 60000);
        buildRule.executeTarget("webxml");
        assertEquals("untouched", read("web.xml"));
    }

    @Test
    public void writesTheCoreOrTheModulesAloneWhenTheOtherIsMissing() throws Exception {
        File fragments = new File(getClass().getResource("webxml").toURI());
        // Each pair names the one fragment copied alone and a class expected in the output.
        for (String[] alone : new String[][] {{"web-core.xml", "core.MainServlet"}, {"forum-web.xml", "forum.MainServlet"}}) {
            File only = folder.newFolder();
            FileUtils.copyFileToDirectory(new File(fragments, alone[0]), only);
            // Removing the last pass's output keeps the up-to-date check from skipping this pass.
            FileUtils.deleteQuietly(new File(work, "web.xml"));
            configure(only);
            buildRule.executeTarget("webxml");
            assertTrue(alone[0], read("web.xml").contains(alone[1]));
        }
    }

    @Test
    public void writesNoWebXmlWithoutSources() throws Exception {
        // With an empty fragments folder the task logs that no sources were found and writes
        // nothing.
        configure(folder.newFolder("empty"));
        buildRule.executeTarget("webxml");
        assertTrue(buildRule.getLog().contains("No source files found"));
        assertFalse(new File(work, "web.xml").exists());
    }

    @Test
    public void appendsOneImportPerCssFile() throws Exception {
        FileUtils.writeStringToFile(new File(work, "head.css"), "body {}\n", UTF_8);
        FileUtils.touch(new File(work, "css/a.css"));
        FileUtils.touch(new File(work, "css/b.css"));
        buildRule.executeTarget("headcss");
        String css = read("head.css");
        assertTrue(css.startsWith("body {}\n"));
        assertTrue(css.contains("@import url('forum/a.css');\n"));
        assertTrue(css.contains("@import url('forum/b.css');\n"));
        // Three lines: the original rule plus one import per CSS file, each prefixed with forum/.
        assertEquals(3, css.split("\n").length);
    }

    @Test
    public void addsSourcesAndLibrariesToTheResetClasspath() throws Exception {
        FileUtils.writeStringToFile(new File(work, ".classpath"), "<classpath><classpathentry kind=\"src\" path=\"old\"/></classpath>", UTF_8);
        FileUtils.touch(new File(work, "lib/a.jar"));
        FileUtils.touch(new File(work, "lib/b.jar"));
        buildRule.executeTarget("classpath");
        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(work, ".classpath")).getElementsByTagName("classpathentry");
        Set<String> found = new HashSet<String>();
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            found.add(entry.getAttribute("kind") + " " + entry.getAttribute("path"));
        }
        // The old src entry must be gone, replaced by the JRE container, bin output, two source
        // folders and one lib entry per jar.
        assertEquals(new HashSet<String>(Arrays.asList("con org.eclipse.jdt.launching.JRE_CONTAINER", "output bin",
                "src forum/src", "src shared-src", "lib lib/a.jar", "lib lib/b.jar")), found);
    }

    @Test
    public void writesOneCompileBuildFilePerInstallationUnlessUpToDate() throws Exception {
        File properties = new File(work, "site.properties");
        FileUtils.touch(properties);
        // Dated a minute back, so the generated file is newer and the second run finds it up to
        // date.
        properties.setLastModified(System.currentTimeMillis() - 60000);
        // The commons-io jar, found through FileUtils's code source, goes into forum/lib so Topic
        // compiles, while blog has an empty lib and builds on forum's classes.
        FileUtils.copyFileToDirectory(new File(FileUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                new File(work, "forum/lib"));
        new File(work, "blog/lib").mkdirs();
        FileUtils.writeStringToFile(new File(work, "forum/src/forum/Topic.java"),
                "package forum; public class Topic { String text = org.apache.commons.io.FileUtils.ONE_KB + \"\"; }", UTF_8);
        FileUtils.writeStringToFile(new File(work, "blog/src/blog/Post.java"),
                "package blog; public class Post extends forum.Topic {}", UTF_8);

        buildRule.executeTarget("compilefile");
        String generated = read("build-site.xml");
        System.clearProperty("basedir"); // Surefire's would override the generated file's own basedir
        // Loading the generated file and running its compile target proves it compiles both
        // installations into build/site/classes.
        buildRule.configureProject(new File(work, "build-site.xml").getPath());
        buildRule.executeTarget("compile");
        assertTrue(new File(work, "build/site/classes/forum/Topic.class").isFile());
        assertTrue(new File(work, "build/site/classes/blog/Post.class").isFile());

        // Reloads build.xml, since the project was replaced by build-site.xml above.
        configure(work);
        buildRule.executeTarget("compilefile");
        assertTrue(buildRule.getLog().contains("Compile ant file is up to date"));
        assertEquals(generated, read("build-site.xml"));
    }

}
